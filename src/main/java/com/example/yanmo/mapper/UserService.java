/*
 * Declares the Retrofit calls behind accounts (login, existence check, password change, bank card
 * lookup) and the teacher and category listings. All are form-encoded POSTs to paths under /user/,
 * and each yields a Call<Result> that the shared Retrofit fills through Gson.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Paging names differ: selLimit and selHaokeItem send page and count, while likeSelUser sends
 * pageno and pagesize and takes the search text first, so the argument positions matter.
 */
public interface UserService {
    //登录（password 为 MD5 后的密码），data 为用户
    @FormUrlEncoded
    @POST("/user/login")
    Call<Result> login(@Field("username") String username,
                       @Field("password") String password);

    //查询用户是否存在
    @FormUrlEncoded
    @POST("/user/selAUser")
    Call<Result> selAUser(@Field("username") String username);

    //修改密码
    @FormUrlEncoded
    @POST("/user/changepw")
    Call<Result> changepw(@Field("username") String username,
                          @Field("password") String password);

    //按分类分页查询课件，flag 为分类编号 1..11
    @FormUrlEncoded
    @POST("/user/selLimit")
    Call<Result> selLimit(@Field("page") int page,
                          @Field("count") int count,
                          @Field("flag") int flag);

    //分页查询老师及其课件
    @FormUrlEncoded
    @POST("/user/selHaokeItem")
    Call<Result> selHaokeItem(@Field("page") int page,
                              @Field("count") int count);

    //根据输入内容，模糊查询老师及其课件
    @FormUrlEncoded
    @POST("/user/likeSelUser")
    Call<Result> likeSelUser(@Field("field") String field,
                             @Field("pageno") int pageno,
                             @Field("pagesize") int pagesize);

    //查询用户的银行卡
    @FormUrlEncoded
    @POST("/user/selCard")
    Call<Result> selCard(@Field("username") String username);
}
