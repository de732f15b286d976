package com.example.yanmo.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Gson 的转换工具。Result.getData() 里的 map 先用 toJson 写回 JSON，再转成对象或 HashMap。
 * 日期统一用 yyyy-MM-dd，和服务端一致。
 */
public class JsonUtil {
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * 把一个 JSON 对象转成 HashMap。数字值成为 Double，所以 {"kid": 12} 给出 "12.0"；
     * "null" 给出 null。
     */
    public static HashMap<String, Object> getCour(String json) {
        return gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
    }
}
