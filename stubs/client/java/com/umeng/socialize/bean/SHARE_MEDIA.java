// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA of the Umeng share SDK (share-core), which no
// Maven repository here serves: the share platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
