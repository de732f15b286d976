/*
 * Declares three form-encoded Retrofit POSTs on the follow link between a user ("me") and an
 * author: check, follow and unfollow. Each sends the same two form fields and yields a
 * Call<Result> that Gson fills from the response.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AttentionService {
    //查询是否已关注（未关注返回200，已关注返回400）
    @FormUrlEncoded
    @POST("/attention/selAAtten")
    Call<Result> selAAtten(@Field("me") String me,
                           @Field("author") String author);

    //关注
    @FormUrlEncoded
    @POST("/attention/insAttention")
    Call<Result> insAttention(@Field("me") String me,
                              @Field("author") String author);

    //取消关注
    @FormUrlEncoded
    @POST("/attention/delAttention")
    Call<Result> delAttention(@Field("me") String me,
                              @Field("author") String author);
}
