/*
 * Copies one courseware's files from the OSS bucket into app storage each time the service is
 * started. onStartCommand derives the id from the intent and hands prefixes to getList and single
 * keys to getFile. getList lists a prefix and passes each key to getFile, which downloads it and
 * writes the bytes. Both use the OSS client created in onCreate, and the work completes in
 * asynchronous callbacks after onStartCommand returns.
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
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 下载一份课件到本机，供 ShouPPTActivity 预览：桶 meiyi-ym 中前缀 file/<id>/ 下的每页图片存到
 * files/<id>/，视频 vedio/<id>_video.mp4（有才下）存到 files/vedio/，封面存到 files/image/。
 * <id> 取自 extra "filepath"（kjurl）最后一个 "/" 与最后一个 "_" 之间，如 file/12_水彩.pdf 给出 12。
 */
public class DownloadFileService extends Service {
    private OSS oss;
    @Override
    public void onCreate() {
        oss= OssClient.getOssClient(DownloadFileService.this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras must be set; a missing filepath or fmpath makes the lines below throw.
        String filepath = intent.getExtras().getString("filepath");
        String fmpath = intent.getExtras().getString("fmpath");
        // Takes the text between the last "/" and the last "_", so file/a_b_c.pdf gives a_b; if
        // the path has no "_", substring throws.
        String id = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("_"));
        //课件的每一页
        getList("file/" + id + "/", getFilesDir() + "/" + id + "/");
        //课件视频
        getFile("vedio/" + id + "_video.mp4", getFilesDir() + "/vedio/");
        //封面；调用方多传 kjurl，这时取 image/<id>_ 下的封面、预告和作业图片
        if (fmpath.startsWith("image/")) {
            getFile(fmpath, getFilesDir() + "/image/");
        } else {
            // Prefixes end in "_" or "/" so that id 12 does not also pick up image/120_... or
            // file/120/ objects.
            getList("image/" + id + "_", getFilesDir() + "/image/");
        }
        // Returns before any download is done.
        return super.onStartCommand(intent, flags, startId);
    }

    public void getList(String prefix, String dir) {
        ListObjectsRequest listObjects = new ListObjectsRequest("meiyi-ym");
        listObjects.setPrefix(prefix);
        // Every listed key goes to getFile with the same dir.
        oss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                for (OSSObjectSummary objectSummary : result.getObjectSummaries()) {
                    getFile(objectSummary.getKey(), dir);
                }
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                // A failed listing is only logged, so nothing under that prefix is fetched.
                Log.d("DownloadFileService", "查询文件列表失败:" + prefix);
            }
        });
    }

    //下载一个对象，存为 dir 下 key 最后一个 "/" 之后的名字；已有的文件不再下载
    public void getFile(String objectKey, String dir) {
        // dir must end with "/": key file/12/3.png and dir files/12/ give files/12/3.png.
        File file = new File(dir + objectKey.substring(objectKey.lastIndexOf("/") + 1));
        // An existing file counts as done, so starting the service again skips pages already
        // saved.
        if (file.exists()) {
            return;
        }
        // Creates the target folder on first use so the stream below can open the file.
        file.getParentFile().mkdirs();
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", objectKey);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.d("start","开始读取:" + objectKey);
                long length = result.getContentLength();
                // The whole object is held in memory in one array sized by its content length.
                byte[] buffer = new byte[(int) length];
                int readCount = 0;
                try {
                    while (readCount < length) {
                        // read may return fewer bytes than asked, so the loop advances readCount
                        // until length bytes are in.
                        readCount += result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(buffer);
                    fos.close();
                } catch (Exception e) {
                    // Read and write errors are logged, not rethrown.
                    OSSLog.logInfo(e.toString());
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.d("DownloadFileService", "下载失败:" + objectKey);
            }
        });
    }
}
