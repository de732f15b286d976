package com.example.yanmo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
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
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载一份课件到本机，供 ShouPPTActivity 预览：
 * 每页图片是桶 meiyi-ym 中前缀 file/<id>/ 下的对象，存为 files/<id>/<文件名>（文件名形如 <页码>_x.jpg）；
 * 视频 vedio/<id>_video.mp4 有才下，存为 files/vedio/<id>_video.mp4；封面存到 files/image/。
 * <id> 取自 extra "filepath"（kjurl）最后一个 "/" 与最后一个 "_" 之间，如 file/12_水彩.pdf 给出 12。
 * extra "fmpath" 是封面的 key（image/...）；调用方也会传 kjurl，这时封面按前缀 image/<id>_ 查找，
 * 该前缀下的预告、作业图片也一并下载。extra "downflag" 为 "true" 时，下载全部结束后提示一次。
 */
public class DownloadFileService extends Service {
    private static final String TAG = "DownloadFileService";
    private static final String BUCKET_NAME = "meiyi-ym";
    private OSS oss;
    private Handler handler;
    /**
     * Start requests whose downloads have not all ended, and the newest start id. Both are only
     * touched on the main thread, so the service stops once the last request is done.
     */
    private int runningTasks = 0;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        oss = OssClient.getOssClient(DownloadFileService.this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        String filepath = bundle.getString("filepath");
        String fmpath = bundle.getString("fmpath");
        boolean downflag = "true".equals(bundle.getString("downflag"));
        // 课件编号：最后一个 "/" 与最后一个 "_" 之间
        String id = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("_"));

        lastStartId = startId;
        runningTasks++;
        // One count each for the page listing, the video and the cover. Each listing adds one per
        // object it finds.
        DownloadTask task = new DownloadTask(downflag, 3);
        getPages(id, task);
        getVideo(id, task);
        getFM(id, fmpath, task);
        // Not restarted by the system: a request that is lost is simply made again by the screen.
        return START_NOT_STICKY;
    }

    //下载课件的每一页
    private void getPages(String id, DownloadTask task) {
        File dir = new File(getFilesDir() + "/" + id + "/");
        listAndDownload("file/" + id + "/", null, dir, task);
    }

    //下载课件视频（没有视频时不算失败）
    private void getVideo(String id, DownloadTask task) {
        String objectKey = "vedio/" + id + "_video.mp4";
        File file = new File(getFilesDir() + "/vedio/" + id + "_video.mp4");
        downloadOneFile(objectKey, file, true, task);
    }

    //下载封面
    private void getFM(String id, String fmpath, DownloadTask task) {
        File dir = new File(getFilesDir() + "/image/");
        if (fmpath != null && fmpath.startsWith("image/")) {
            File file = new File(dir, fmpath.substring(fmpath.lastIndexOf("/") + 1));
            downloadOneFile(fmpath, file, false, task);
        } else {
            // fmpath is not a cover key (callers often pass kjurl), so every image of this
            // courseware is fetched: the cover, and the preview and homework images beside it.
            listAndDownload("image/" + id + "_", null, dir, task);
        }
    }

    /**
     * Lists the objects under prefix, one page of the listing per call starting after marker, and
     * downloads each into dir under the name after the key's last "/". A truncated listing asks
     * for the next page before this one counts as ended.
     */
    private void listAndDownload(String prefix, String marker, File dir, DownloadTask task) {
        ListObjectsRequest listObjects = new ListObjectsRequest(BUCKET_NAME);
        listObjects.setPrefix(prefix);
        if (marker != null) {
            listObjects.setMarker(marker);
        }
        oss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                List<String> keys = new ArrayList<>();
                for (OSSObjectSummary objectSummary : result.getObjectSummaries()) {
                    // 跳过“文件夹”对象
                    if (!objectSummary.getKey().endsWith("/")) {
                        keys.add(objectSummary.getKey());
                    }
                }
                task.begin(keys.size());
                for (String key : keys) {
                    downloadOneFile(key, new File(dir, key.substring(key.lastIndexOf("/") + 1)), false, task);
                }
                if (result.isTruncated() && !result.getObjectSummaries().isEmpty()) {
                    // Without a NextMarker the last key listed is where the next page starts.
                    String next = result.getNextMarker();
                    if (next == null) {
                        List<OSSObjectSummary> summaries = result.getObjectSummaries();
                        next = summaries.get(summaries.size() - 1).getKey();
                    }
                    task.begin(1);
                    listAndDownload(prefix, next, dir, task);
                }
                task.end(true);
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                Log.d(TAG, "查询文件列表失败:" + prefix);
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                task.end(false);
            }
        });
    }

    /**
     * Fetches one object into file unless file already exists. When optional is true, an object
     * that is not there (404) ends the download without counting as a failure.
     */
    private void downloadOneFile(String objectKey, File file, boolean optional, DownloadTask task) {
        if (file.exists()) {
            task.end(true);
            return;
        }
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, objectKey);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.d("start", "开始读取:" + objectKey);
                task.end(saveFile(result, file));
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (optional && serviceException != null && serviceException.getStatusCode() == 404) {
                    task.end(true);
                    return;
                }
                Log.d(TAG, "下载失败:" + objectKey);
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                task.end(false);
            }
        });
    }

    /**
     * Writes the object to a temporary file first and then moves it into place, so a screen that
     * lists the folder never sees a page that is only half written. The byte count must match
     * Content-Length when the server sends one.
     */
    private boolean saveFile(GetObjectResult result, File file) {
        File temp = null;
        try {
            temp = File.createTempFile("download", ".tmp", getCacheDir());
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

    /**
     * Runs on the main thread when every download of one start request has ended.
     */
    private void onTaskDone(DownloadTask task) {
        if (task.downflag) {
            if (task.failed.get() == 0) {
                Toast.makeText(DownloadFileService.this, "课件加载完成", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DownloadFileService.this, "课件加载失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
        runningTasks--;
        if (runningTasks == 0) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Counts the downloads of one start request that have not ended yet. begin adds work before it
     * is started, end removes one piece, and the last end reports the request as done.
     */
    private class DownloadTask {
        private final boolean downflag;
        private final AtomicInteger pending;
        private final AtomicInteger failed = new AtomicInteger();

        DownloadTask(boolean downflag, int pending) {
            this.downflag = downflag;
            this.pending = new AtomicInteger(pending);
        }

        void begin(int count) {
            pending.addAndGet(count);
        }

        void end(boolean ok) {
            if (!ok) {
                failed.incrementAndGet();
            }
            if (pending.decrementAndGet() == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskDone(DownloadTask.this);
                    }
                });
            }
        }
    }
}
