package com.example.yanmo.pojo;

import java.util.Date;

/**
 * 购买记录（selPurchaseLimit 的一行）：买家 username 以订单号 orderNo 在 date 这天买下课件 kjid。
 * 列表从 Result.getData() 直接转成 ArrayList<Purchase>，元素实际是 Gson 的 map，
 * 读取时都经 JsonUtil 转成 HashMap，按这些键取值。
 */
public class Purchase {
    private String kjid;//课件id
    private String username;//买家
    private String orderNo;//订单号
    private Date date;//购买日期
}
