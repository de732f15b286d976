/*
 * Holds one courseware as Gson reads it from server JSON. It has no setters, so Gson's reflection
 * fills the fields and callers read them through the getters.
 */
package com.example.yanmo.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 课件：kjurl 形如 file/<id>_<标题>.pdf，fmurl 形如 image/<id>_fm.jpg，age 是分类编号 "1".."11"。
 * price 在 JSON 里是带两位小数的字符串（"9.90"），Gson 把它读成 BigDecimal，toString 仍是 "9.90"。
 * kjdate 用 yyyy-MM-dd，读取时 Gson 需要 setDateFormat("yyyy-MM-dd")。
 */
public class Courseware {
    private String kid;//课件id
    private String kjurl;//课件文件地址
    private String fmurl;//封面地址
    private String kjexplain;//简介
    private BigDecimal price;//价格
    private String putaway;//上架状态
    private Date kjdate;//上传日期
    private String age;//适龄分类

    public String getKid() {
        return kid;
    }

    public String getKjurl() {
        return kjurl;
    }

    public String getFmurl() {
        return fmurl;
    }

    public String getKjexplain() {
        return kjexplain;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getPutaway() {
        return putaway;
    }

    /**
     * Returns this instance's own Date object, so changing it changes this courseware.
     */
    public Date getKjdate() {
        return kjdate;
    }

    public String getAge() {
        return age;
    }

    @Override
    public String toString() {
        // kjdate is printed with Date.toString, not as yyyy-MM-dd, so this text differs from the
        // JSON form.
        return "Courseware{" +
                "kid='" + kid + '\'' +
                ", kjurl='" + kjurl + '\'' +
                ", fmurl='" + fmurl + '\'' +
                ", kjexplain='" + kjexplain + '\'' +
                ", price=" + price +
                ", putaway='" + putaway + '\'' +
                ", kjdate=" + kjdate +
                ", age='" + age + '\'' +
                '}';
    }
}
