/*
 * Downloads the stored object named by each start intent's "fmurl" extra into an "image" folder
 * under the app's files directory. It skips the download if a file with that name is already
 * there. onCreate builds the OSS client first, since Android runs it before any onStartCommand,
 * and getFM uses that client to start an asynchronous get. The success callback reads the whole
 * body into memory before writing, so a read that ends early or fails leaves no file behind.
 */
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

public class MainShowDownFileService extends Service {
    private OSS oss;
    @Override
    public void onCreate() {
        oss= OssClient.getOssClient(MainShowDownFileService.this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry extras holding "fmurl", the object key to fetch.
        String fmurl = intent.getExtras().getString("fmurl");
        getFM(fmurl);
        // Not restarted with a null intent after the process is killed; the lists ask again.
        return START_NOT_STICKY;
    }
    public void getFM(String objectKey){
        String filename_sd = getFilesDir() +"/image/";
        File FM_filesave = new File(filename_sd);
        if (!FM_filesave.exists()) {
            FM_filesave.mkdir();
        }
        // The local name is the key's last path segment: "covers/2/a.jpg" gives "a.jpg". For a key
        // with no "/", lastIndexOf gives -1, plus 1 is 0, so the whole key is used.
        File filed_fm = new File(filename_sd + objectKey.substring(objectKey.lastIndexOf("/")+1));
        // An existing file counts as done and is not fetched again. A failed get writes nothing,
        // so a later start with the same key tries again.
        if (!filed_fm.exists()) {
            String bucketName = "meiyi-ym";

            GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                    Log.d("start","开始读取");
                    long length =result.getContentLength();

                    // A content length of zero or less skips both the read and the write.
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // read may return fewer bytes than asked, so the loop keeps filling from
                        // readCount until length bytes arrive. End of stream or an error returns
                        // before the write.
                        while (readCount <length) {
                            try {
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                if (read < 0) return;
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            // Rebuilds the same path that getFM checked, from the objectKey the
                            // callback captured.
                            String filename_sd = getFilesDir() +"/image/";
                            int location = objectKey.lastIndexOf("/")+1;
                            File filename_fm = new File(filename_sd+objectKey.substring(location));
                            System.out.println("+++++++++++++++封面图片地址:"+filename_fm);
                            FileOutputStream fos = new FileOutputStream(filename_fm);
                            fos.write(buffer);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {

                            OSSLog.logInfo(e.toString());
                        }
                    }

                }


                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
