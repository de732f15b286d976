// Stand-in for com.umeng.socialize.ShareAction of the Umeng share SDK (share-core, share-wx), which
// no Maven repository here serves. There is no WeChat on this "phone", so share() reports
// onStart and then onError to the listener, on the main thread, as the SDK does when WeChat is
// not installed. Nothing is sent anywhere.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The callbacks are posted, so they arrive after share() returns, as with the real SDK. An
     * activity that is finishing by then gets none.
     */
    public void share() {
        Log.d("ShareAction", "share to " + platform + ": " + web);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || activity.isFinishing()) {
                    return;
                }
                listener.onStart(platform);
                listener.onError(platform, new Throwable("没有安装微信客户端"));
            }
        });
    }
}
