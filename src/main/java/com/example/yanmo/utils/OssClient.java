package com.example.yanmo.utils;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

/**
 * 阿里云 OSS 客户端。桶名写在路径里（path-style），所以 ENDPOINT 可以是任意主机和端口。
 */
public class OssClient {
    /**
     * OSS 地址。改了之后，下一次取客户端时就会用新地址。
     */
    public static String ENDPOINT = "http://127.0.0.1:8080";
    private static final String ACCESS_KEY_ID = "YOUR_OSS_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_OSS_ACCESS_KEY_SECRET";

    private static OSS oss;
    //oss 建立时用的地址
    private static String ossEndpoint;

    /**
     * Screens and adapters ask for a client on every bind, so one client (with its connection
     * pool and threads) is shared, built on the application context. A new one is built only when
     * ENDPOINT has changed.
     */
    public static synchronized OSS getOssClient(Context context) {
        if (oss == null || !ENDPOINT.equals(ossEndpoint)) {
            ClientConfiguration conf = new ClientConfiguration();
            // 桶名放在路径里：GET /<bucket>/<key>
            conf.setPathStyleAccessEnable(true);
            OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET);
            oss = new OSSClient(context.getApplicationContext(), ENDPOINT, credentialProvider, conf);
            ossEndpoint = ENDPOINT;
        }
        return oss;
    }
}
