/*
 * Declares two form-encoded Retrofit POSTs, each keyed by one field: a courseware's author from
 * its kid, and a teacher's upload count from the username.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserAndCourService {
    //根据课件id查询课件的作者
    @FormUrlEncoded
    @POST("/userandcour/selUserByKid")
    Call<Result> selUserByKid(@Field("kid") String kid);

    //查询老师已上传的课件数量
    @FormUrlEncoded
    @POST("/userandcour/selAll")
    Call<Result> selAll(@Field("username") String username);
}
