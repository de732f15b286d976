/*
 * Declares one multipart POST that uploads a courseware file, with its name sent as a separate
 * part.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FileService {
    //上传课件文件，由服务端转成每页的图片
    @Multipart
    @POST("/file/fileToppt")
    Call<Result> fileToppt(@Part("courname") String courname,
                           @Part MultipartBody.Part file);
}
