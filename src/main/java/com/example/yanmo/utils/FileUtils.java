package com.example.yanmo.utils;

import com.example.yanmo.mapper.FileService;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads files through the Retrofit FileService, fetched once per instance in the initializer.
 */
public class FileUtils {

    FileService fileService;
    {
        //获取fileService
        fileService = ApiUtils.getFileService();
    }
    /**
     * courname is both the form-data file name and the first argument to fileToppt. The call is
     * queued, so this returns before the upload ends; its outcome goes on to callback.
     */
    public void toPDF( String courname, File file, Callback<Result> callback) {
        // 创建多部分对象，参数分别为请求字段名、文件名和请求体
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", courname, RequestBody.create(MediaType.parse("multipart/form-data"), file));
        //执行调用
        Call<Result> call_addFile = fileService.fileToppt(courname,filePart);
        call_addFile.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                System.out.println(response.isSuccessful() ? "FileUtils 上传成功" : "FileUtils 上传失败");
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                //失败
                System.out.println("FileUtils 上传失败");
                callback.onFailure(call, t);
            }
        });
    }

}
