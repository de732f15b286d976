/*
 * Declares Retrofit endpoints for purchases, orders and recharge records. Each method sends its
 * arguments as form-encoded POST fields and returns a Call<Result> that runs only when the caller
 * executes or enqueues it. The paged queries and the fuzzy search take pageno and pagesize. The
 * other methods take a username, a courseware id (kjid) or both; insPurchase adds an order number
 * and date, and isTruePW a password string.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import java.sql.Date;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Paths begin with a slash, so Retrofit resolves them from the host root of the base URL and drops
 * any path the base URL carries. With Retrofit's default string conversion, the java.sql.Date
 * field is sent as yyyy-mm-dd.
 */
public interface PurchaseService {

    //查询所有购买的订单
    @FormUrlEncoded
    @POST("/purchase/selPurchaseLimit")
    Call<Result> selPurchaseLimit(@Field("username")String username,
                                  @Field("pageno") int pageno,
                                  @Field("pagesize") int pagesize);

    //查询我买到的课件
    @FormUrlEncoded
    @POST("/purchase/selCourPurchaseLimit")
    Call<Result> selCourPurchaseLimit(@Field("username")String username,
                                      @Field("pageno") int pageno,
                                      @Field("pagesize") int pagesize);

    //查询用户子项数据
    @FormUrlEncoded
    @POST("/purchase/selItemBykjid")
    Call<Result> selItemBykjid(@Field("kjid")String kjid);

    //根据用户名和课件id查询购买项
    @FormUrlEncoded
    @POST("/purchase/selPurByUsernameAndKjid")
    Call<Result> selPurByUsernameAndKjid(@Field("username")String username,
                                         @Field("kjid")String kjid);

    //添加购买信息
    @FormUrlEncoded
    @POST("/purchase/insPurchase")
    Call<Result> insPurchase(@Field("kjid")String kjid,
                             @Field("username")String username,
                             @Field("orderNo")String orderNo,
                             @Field("date")Date date);

    //验证出售密码是否合法
    @FormUrlEncoded
    @POST("/pruchase/isTruePW")
    Call<Result> isTruePW(@Field("username")String username, @Field("strpw")String strpw);

    //购买人删除购买项
    @FormUrlEncoded
    @POST("/purchase/delPurchase")
    Call<Result> delPurchase(@Field("kjid")String kjid,
                             @Field("username")String username);

    //增加充值记录
    @FormUrlEncoded
    @POST("/chonzhi/inschonzhi")
    Call<Result> insChonzhi(@Field("orderno")String orderno,
                            @Field("price")String price,
                            @Field("username")String username);

    //查询所有相关的订单
    @FormUrlEncoded
    @POST("/purchase/selAllByUsername")
    Call<Result> selAllByUsername(@Field("username")String username);
    //根据课件id查询相关的订单
    @FormUrlEncoded
    @POST("/purchase/selAllBykjid")
    Call<Result> selAllBykjid(@Field("kjid")String kjid);
    //根据输入内容，模糊查询相关已购买的订单
    @FormUrlEncoded
    @POST("/purchase/likeSelPurchaseLimitIOS")
    Call<Result> likeSelPurchaseLimit(@Field("field")String field,
                                      @Field("username")String username,
                                      @Field("pageno") int pageno,
                                      @Field("pagesize") int pagesize);
}
