/*
 * Hands out Retrofit service proxies built on one shared Retrofit instance with a Gson converter.
 * Each getter first calls getRetrofit, which rebuilds the instance if BASE_URL has been
 * reassigned, and then creates a fresh proxy. Callers therefore get the current address, but they
 * must fetch a service again after changing it.
 */
package com.example.yanmo.utils;

import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.AttentionService;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.FileService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.UserAndCourService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZanService;
import com.example.yanmo.mapper.ZhifubaoService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 各个 Retrofit 接口的入口。所有接口共用 BASE_URL 这一个服务端地址。
 */
public class ApiUtils {
    /**
     * 服务端地址（隐私政策页面也在这里）。改了之后，下一次取接口时就会用新地址。
     */
    public static String BASE_URL = "http://127.0.0.1:8080/";

    /**
     * Null until the first getter call; it is read and replaced only inside the synchronized
     * getRetrofit.
     */
    private static Retrofit retrofit;
    //retrofit 建立时用的地址
    private static String retrofitUrl;

    /**
     * Builds the Retrofit on first use and again whenever BASE_URL has changed since the last
     * build. Services already handed out keep the address they were created with.
     */
    private static synchronized Retrofit getRetrofit() {
        // Compares by content: assigning an equal string keeps the instance, while changing the
        // port from 8080 to 9090 builds a new one.
        if (retrofit == null || !BASE_URL.equals(retrofitUrl)) {
            // Retrofit's baseUrl rejects a URL without a trailing "/", so BASE_URL must end with
            // one.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            // Set only after a successful build, so if the builder throws, the next call tries
            // again.
            retrofitUrl = BASE_URL;
        }
        return retrofit;
    }

    public static UserService getUserService() {
        return getRetrofit().create(UserService.class);
    }

    public static CoursewareService getCourServicr() {
        return getRetrofit().create(CoursewareService.class);
    }

    public static UserAndCourService getUserAndCourService() {
        return getRetrofit().create(UserAndCourService.class);
    }

    public static PurchaseService getPurchaseService() {
        return getRetrofit().create(PurchaseService.class);
    }

    public static YuerService getYuerService() {
        return getRetrofit().create(YuerService.class);
    }

    public static ZanService getZanServicr() {
        return getRetrofit().create(ZanService.class);
    }

    public static AttentionService getAttenService() {
        return getRetrofit().create(AttentionService.class);
    }

    public static AlipayService getAlipayService() {
        return getRetrofit().create(AlipayService.class);
    }

    public static ZhifubaoService getZhifubaoService() {
        return getRetrofit().create(ZhifubaoService.class);
    }

    public static FileService getFileService() {
        return getRetrofit().create(FileService.class);
    }
}
