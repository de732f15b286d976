/*
 * Declares the Retrofit calls for coursewares: paged lists (newest, free, one teacher's, keyword
 * search), edits of a single field keyed by kid, and the insert of a new courseware's details.
 * Every call is a form-encoded POST whose path starts with "/", so Retrofit resolves it against
 * the host root of BASE_URL, and the int page fields go out as decimal text.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CoursewareService {
    //分页查询最新的课件
    @FormUrlEncoded
    @POST("/courseware/tab2limit")
    Call<Result> tab2limit(@Field("pageno") int pageno,
                           @Field("pagesize") int pagesize);

    //分页查询免费的课件
    @FormUrlEncoded
    @POST("/courseware/tab3limit")
    Call<Result> tab3limit(@Field("pageno") int pageno,
                           @Field("pagesize") int pagesize);

    //分页查询某位老师的课件
    @FormUrlEncoded
    @POST("/courseware/selCourlimitByUser")
    Call<Result> selCourlimitByUser(@Field("pageno") int pageno,
                                    @Field("pagesize") int pagesize,
                                    @Field("username") String username);

    //根据输入内容，模糊查询课件
    @FormUrlEncoded
    @POST("/courseware/likeSelCour")
    Call<Result> likeSelCour(@Field("field") String field,
                             @Field("pageno") int pageno,
                             @Field("pagesize") int pagesize);

    //修改简介
    @FormUrlEncoded
    @POST("/courseware/updExplain")
    Call<Result> updExplain(@Field("kjexplain") String kjexplain,
                            @Field("kid") String kid);

    //修改价格
    @FormUrlEncoded
    @POST("/courseware/updPrice")
    Call<Result> updPrice(@Field("price") String price,
                          @Field("kid") String kid);

    //修改适龄分类
    @FormUrlEncoded
    @POST("/courseware/updAge")
    Call<Result> updAge(@Field("age") String age,
                        @Field("kid") String kid);

    //上传新课件的信息
    @FormUrlEncoded
    @POST("/courseware/insCour")
    Call<Result> insCour(@Field("title") String title,
                         @Field("kjexplain") String kjexplain,
                         @Field("price") String price,
                         @Field("age") String age,
                         @Field("username") String username);
}
