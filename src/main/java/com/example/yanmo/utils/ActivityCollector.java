/*
 * Application subclass that holds process-wide state reached through getInstance: the activity
 * list, the login Result, the current user and userid, the pinglun map, yuer and two flags.
 * onCreate sets the static instance and initializes the third-party SDKs. Activities are tracked
 * only if they call addActivity, and a lifecycle callback drops each one once it is destroyed, so
 * exit finishes only registered activities not yet destroyed.
 */
package com.example.yanmo.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.example.yanmo.pojo.User;
import com.google.gson.internal.LinkedTreeMap;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

// 管理类
public class ActivityCollector extends Application {
    /**
     * Activities are kept in registration order until they are destroyed. exit() finishes each
     * registered activity.
     */
    private List<Activity>  activityList = new LinkedList<Activity>();
    private static ActivityCollector instance;//设置为单例模式
    private Result result;
    private int tieZiFlag = 1;
    private User user;
    private String userid;
    private LinkedTreeMap<String,Object> pinglunMap ;
    private String yuer;

    /**
     * Returns null until Android has run onCreate, which it does before creating any activity.
     */
    public static ActivityCollector getInstance() {//单例方法，返回一个实例化对象
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;//初始化application时将本身赋值给instance
        UMConfigure.init(this,"YOUR_UMENG_APP_KEY","umeng",UMConfigure.DEVICE_TYPE_PHONE,"");
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setWXFileProvider("com.example.yanmo.fileprovider");
        //活动销毁后移出列表
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing here keeps exit from finishing destroyed activities and stops the list
                // from holding them. An activity that was never added is simply not found.
                activityList.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    public void addActivity(Activity activity){
        activityList.add(activity);
    }
    public void exit(){
        // exit does not clear the list; each entry leaves it when that activity's destroy callback
        // fires.
        for (Activity activity : activityList){
            activity.finish();
        }

    }

    public Result getResult() {
        return result;
    }

    /**
     * result must be non-null. Null data is replaced by a guest Result whose data is a User with
     * id 0 and the not-logged-in name, and userid becomes "0". Otherwise the Result is stored as
     * given and userid keeps its value.
     */
    public void setResult(Result result) {
        if (result.getData() == null){
            Result r = new Result();
            User user = new User();
            user.setId(0);
            user.setUsername("未登录");
            r.setData(user);
            this.userid = "0";
            this.result = r;
        }else {
            this.result = result;
        }
    }
//保存用户信息
    public void setUser(User user){
        this.user = user;
    }
    /**
     * Returns what setUser stored, which is kept apart from the data inside result.
     */
    public User getUser_2(){
        return this.user;
    }
    public int getTieZiFlag() {
        return tieZiFlag;
    }
    public void setTieZiFlag(int tieZiFlag) {
        this.tieZiFlag = tieZiFlag;
    }
    //保存头像编号
    private int headFlag = new Random().nextInt(10)+1;
    /**
     * headFlag is nextInt(10)+1, a value from 1 to 10 fixed once per Application instance.
     */
    public int getHeadFlag() {
        return headFlag;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public LinkedTreeMap<String, Object> getPinglunMap() {
        return pinglunMap;
    }

    public void setPinglunMap(LinkedTreeMap<String, Object> pinglunMap) {
        this.pinglunMap = pinglunMap;
    }

    public String getYuer() {
        return yuer;
    }

    public void setYuer(String yuer) {
        this.yuer = yuer;
    }
}
