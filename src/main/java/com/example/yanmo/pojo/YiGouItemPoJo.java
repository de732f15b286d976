/*
 * Wraps one purchased row so Gson can read the nested courseware object; Gson ignores any other
 * keys.
 */
package com.example.yanmo.pojo;

/**
 * 已购条目：服务端返回的 {"courseware": {...}} 行，只取其中的课件。
 */
public class YiGouItemPoJo {
    private Courseware courseware;

    public Courseware getCourseware() {
        return courseware;
    }

    @Override
    public String toString() {
        return "YiGouItemPoJo{" +
                "courseware=" + courseware +
                '}';
    }
}
