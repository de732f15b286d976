package com.example.yanmo.service;

import android.content.Intent;

/**
 * 下载新版本安装包：extra "apkname" 是 MainActivity 算出的版本号加点，如 "1.0.1."，
 * 对象 apkfile/1.0.1.apk 存为 files/apkfile/1.0.1.apk，即 MainActivity.checkUpdata 查看的文件。
 */
public class HaokeDownFileService extends DownloadFileService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String apkname = intent.getExtras().getString("apkname");
        getFile("apkfile/" + apkname + "apk", getFilesDir() + "/apkfile/");
        return START_STICKY;
    }
}
