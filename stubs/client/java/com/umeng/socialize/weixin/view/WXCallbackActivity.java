// Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity of the Umeng WeChat share module
// (share-wx), which no Maven repository here serves. WeChat starts this activity to hand back a
// share result; with no WeChat there is no result to read, so it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
