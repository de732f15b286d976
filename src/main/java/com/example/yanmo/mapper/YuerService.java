/*
 * Declares Retrofit endpoints for a user's balance and payment password. Each sends form-encoded
 * POST fields and returns a Call<Result> for the caller to run. Amounts and passwords travel as
 * strings. changeYuerAll sends buyer, seller username, courseware id, password, amount and order
 * number in one request, while changeYuer sends only an amount and username.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Leading slashes make every path resolve from the host root of Retrofit's base URL.
 */
public interface YuerService {
    //验证用户余额
    @FormUrlEncoded
    @POST("/yuer/selyuer")
    Call<Result> selYuer(@Field("username") String username);

    //验证用户余额(验证比当前余额小）
    @FormUrlEncoded
    @POST("/yuer/selyuer3")
    Call<Result> selYuer3(@Field("username") String username,
                          @Field("ye") String ye);
    //余额减
    @FormUrlEncoded
    @POST("/yuer/chaye")
    Call<Result> changeYuer(@Field("ye") String ye,
                            @Field("username") String username);

    //购买时修改双方余额并记录订单
    @FormUrlEncoded
    @POST("/yuer/changeYuerAll")
    Call<Result> changeYuerAll(@Field("username") String username,
                               @Field("kjid") String kjid,
                               @Field("pwstr") String pwstr,
                               @Field("yuer") String yuer,
                               @Field("orderNo") String order_no,
                               @Field("maijiausername") String maijiausername);

    //修改操作密码
    @FormUrlEncoded
    @POST("/yuer/changeYEPW")
    Call<Result> changeYEPW(@Field("username") String username,
                            @Field("password")String password);

    //插入一条余额信息
    @FormUrlEncoded
    @POST("/yuer/insYuer")
    Call<Result> insYuer(@Field("username") String username);

    //查询用户是否开启U币密码
    @FormUrlEncoded
    @POST("/yuer/selYEPW")
    Call<Result> selYEPW(@Field("username") String username);

    //开启U币支付密码
    @FormUrlEncoded
    @POST("/yuer/setYEPW")
    Call<Result> setYEPW(@Field("yepw") String yepw,
                         @Field("username") String username);


    //验证用户支付密码
    @FormUrlEncoded
    @POST("/yuer/yanYEPW")
    Call<Result> yanYEPW(@Field("username") String username,
                         @Field("pw") String pw);

}
