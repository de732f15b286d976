package com.example.yanmo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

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
import java.io.IOException;
import java.io.InputStream;

/**
 * 下载新版本安装包：extra "apkname" 是 MainActivity 算出的版本号加点，如 "1.0.1."，
 * 对象 apkfile/1.0.1.apk 存为 files/apkfile/1.0.1.apk，与 MainActivity.checkUpdata 查看的文件相同。
 */
public class HaokeDownFileService extends Service {
    private static final String TAG = "HaokeDownFileService";
    private OSS oss;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        oss = OssClient.getOssClient(HaokeDownFileService.this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String apkname = intent.getExtras().getString("apkname");
        getApk(apkname, startId);
        return START_NOT_STICKY;
    }

    public void getApk(String apkname, int startId) {
        // "1.0.1." + "apk" gives "1.0.1.apk".
        String filename = apkname + "apk";
        File file = new File(getFilesDir() + "/apkfile/" + filename);
        if (file.exists()) {
            finishDownload("新版本已下载", startId);
            return;
        }
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", "apkfile/" + filename);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.d("start", "开始读取:" + filename);
                if (saveFile(result, file)) {
                    finishDownload("新版本下载完成", startId);
                } else {
                    finishDownload("新版本下载失败", startId);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                }
                finishDownload("新版本下载失败", startId);
            }
        });
    }

    /**
     * Shows the outcome on the main thread and stops the service for this request.
     */
    private void finishDownload(String message, int startId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HaokeDownFileService.this, message, Toast.LENGTH_SHORT).show();
                stopSelf(startId);
            }
        });
    }

    /**
     * Writes to a temporary file and moves it into place, so a half-written package is never
     * taken for a finished one. The byte count must match Content-Length when one is sent.
     */
    private boolean saveFile(GetObjectResult result, File file) {
        File temp = null;
        try {
            temp = File.createTempFile("apk", ".tmp", getCacheDir());
            long total = 0;
            try (InputStream inputStream = result.getObjectContent();
                 FileOutputStream outputStream = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    total += len;
                }
                outputStream.flush();
            }
            long length = result.getContentLength();
            if (length > 0 && total != length) {
                throw new IOException("读取不完整:" + total + "/" + length);
            }
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("无法保存:" + file);
            }
            return true;
        } catch (IOException e) {
            OSSLog.logInfo(e.toString());
            Log.d(TAG, "保存失败:" + file + " " + e);
            if (temp != null) {
                temp.delete();
            }
            return false;
        }
    }
}
