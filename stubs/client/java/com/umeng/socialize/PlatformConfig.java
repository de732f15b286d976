// Stand-in for com.umeng.socialize.PlatformConfig of the Umeng share SDK (share-core), which no
// Maven repository here serves. It records the WeChat settings the Application passes in; the
// stand-in ShareAction reads them to tell "not configured" apart from "WeChat not installed".
package com.umeng.socialize;

public class PlatformConfig {
    private static String weixinAppId;
    private static String weixinAppSecret;
    private static String wxFileProvider;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
        weixinAppSecret = appSecret;
    }

    public static void setWXFileProvider(String authority) {
        wxFileProvider = authority;
    }

    /**
     * True once setWeixin and setWXFileProvider have both been given values.
     */
    static boolean isWeixinConfigured() {
        return weixinAppId != null && weixinAppSecret != null && wxFileProvider != null;
    }
}
