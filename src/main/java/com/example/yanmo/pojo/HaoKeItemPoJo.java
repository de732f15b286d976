package com.example.yanmo.pojo;

import java.util.ArrayList;

/**
 * 好课页的一行：一位老师和他的课件列表。
 * list 里是 Gson 读出的课件 map（LinkedTreeMap），原样保存；列表不带元素类型，
 * 因为调用方有的按 map 放入，有的按 ArrayList<Courseware> 取出，使用时都经 JsonUtil 转成 HashMap。
 */
public class HaoKeItemPoJo {
    private User user;
    private ArrayList list;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList getList() {
        return list;
    }

    public void setList(ArrayList list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "HaoKeItemPoJo{" +
                "user=" + user +
                ", list=" + list +
                '}';
    }
}
