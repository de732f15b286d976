/*
 * Declares a check call and a toggle call for one user liking one courseware. Both send the same
 * username and kid form fields, and the answer comes back in Result's code.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ZanService {
    //查询是否已点赞（已点赞返回400）
    @FormUrlEncoded
    @POST("/zan/selAZan")
    Call<Result> selAZan(@Field("username") String username,
                         @Field("kid") String kid);

    //点赞或取消点赞（点赞后返回200，取消后返回400）
    @FormUrlEncoded
    @POST("/zan/insZan")
    Call<Result> insZan(@Field("username") String username,
                        @Field("kid") String kid);
}
