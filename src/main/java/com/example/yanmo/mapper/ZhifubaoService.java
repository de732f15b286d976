/*
 * Declares the SMS and Alipay order calls: sending a code with a template to a phone, checking a
 * trade number, and checking it while also recording a purchase of a courseware from seller to
 * buyer.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * All values, price included, go out as form strings, and the caller chooses the SMS code and
 * passes it in.
 */
public interface ZhifubaoService {
    //发送短信验证码
    @FormUrlEncoded
    @POST("/zhifubao/sendYZM")
    Call<Result> sendYZM(@Field("phone") String phone,
                         @Field("code") String code,
                         @Field("template") String template);

    //查询支付宝订单是否存在
    @FormUrlEncoded
    @POST("/zhifubao/selorderNo")
    Call<Result> selorderNo(@Field("tradeNo") String tradeNo);

    //查询支付宝订单并记录购买
    @FormUrlEncoded
    @POST("/zhifubao/selorderNoAll")
    Call<Result> selorderNoAll(@Field("tradeNo") String tradeNo,
                               @Field("kid") String kid,
                               @Field("buyer") String buyer,
                               @Field("seller") String seller,
                               @Field("price") String price);
}
