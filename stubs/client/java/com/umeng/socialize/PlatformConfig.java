// Stand-in for com.umeng.socialize.PlatformConfig of the Umeng share SDK (share-core), which no
// Maven repository here serves. There is no WeChat to configure on this "phone", so the settings
// the Application passes in are taken and not kept.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
    }
}
