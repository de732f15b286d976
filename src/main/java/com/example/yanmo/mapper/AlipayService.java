/*
 * Declares the Retrofit POST that asks the server to create an Alipay order, sending subject,
 * trade number and price as form fields.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AlipayService {
    //生成支付宝订单，data 为交给 PayTask 的订单信息
    @FormUrlEncoded
    @POST("/alipay/alipay")
    Call<Result> alipay(@Field("subject") String subject,
                        @Field("tradeNo") String tradeNo,
                        @Field("price") String price);
}
