package com.example.yanmo.utils;

/**
 * 服务端统一的返回体 {"code": int, "data": ...}。
 * data 不带类型，Gson 把 JSON 对象读成 LinkedTreeMap、数组读成 ArrayList、数字读成 Double。
 */
public class Result {
    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "code=" + code +
                ", data=" + data +
                '}';
    }
}
