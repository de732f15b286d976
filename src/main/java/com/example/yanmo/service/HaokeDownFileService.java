package com.example.yanmo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 下载新版本安装包：extra "apkname" 是 MainActivity 算出的版本号加点，如 "1.0.1."，
 * 对象 apkfile/1.0.1.apk 存为 files/apkfile/1.0.1.apk，即 MainActivity.checkUpdata 查看的文件。
 */
public class HaokeDownFileService extends Service {
    private OSS oss;
    @Override
    public void onCreate() {
        oss= OssClient.getOssClient(HaokeDownFileService.this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String apkname = intent.getExtras().getString("apkname");
        getApk(apkname + "apk");
        return super.onStartCommand(intent, flags, startId);
    }
    public void getApk(String filename){
        File dir = new File(getFilesDir() + "/apkfile/");
        if (!dir.exists()) {
            dir.mkdir();
        }
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", "apkfile/" + filename);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.d("start","开始读取:" + filename);
                long length = result.getContentLength();
                byte[] buffer = new byte[(int) length];
                int readCount = 0;
                try {
                    while (readCount < length) {
                        readCount += result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                    }
                    FileOutputStream fos = new FileOutputStream(new File(dir, filename));
                    fos.write(buffer);
                    fos.close();
                } catch (Exception e) {
                    OSSLog.logInfo(e.toString());
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }
            }
        });
    }
}
