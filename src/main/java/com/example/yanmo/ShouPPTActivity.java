/*
 * Shows one stored courseware item in landscape: page images from a folder under getFilesDir(), a
 * cover image and an optional local video. onCreate builds the screen, and initView takes the item
 * name from the "filepath" extra, fills fileList and map from that folder, shows the cover and
 * decides whether the video button is visible. map links each page number, taken from the part of
 * the file name before the last "_", to its path, and the up/down buttons move yema through those
 * numbers. Separate OSS helpers fetch missing pages and covers into the same folders, and add new
 * pages to map on the UI thread. A DisplayManager listener, registered after initView and removed
 * in onDestroy, adds or clears FLAG_SECURE when a presentation display appears or goes away.
 */
package com.example.yanmo;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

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
import com.example.yanmo.utils.WatermarkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Landscape viewer for one courseware item. Pages are image files under getFilesDir()/<name>/, the
 * cover is under image/ and an optional video is under vedio/. The window carries FLAG_SECURE
 * except while a presentation display (a TV or projector) is attached.
 */
public class ShouPPTActivity extends AppCompatActivity implements View.OnClickListener {
    VideoView show_video2;
    VideoView show_video3;
    ImageView show_video1;
    VideoView core_video;
    MediaController mediaController;
    LinearLayout relativeLayout;
    TextView show_cencel, text_up, text_down;
    ImageView imageView;
    ImageView iv_fengmian;
    String filePath;
    String fmpath;
    OSS oss;
    File[] files;
    /**
     * Absolute paths of page files found on disk or just downloaded; every scan appends to it, so
     * the same path can appear more than once.
     */
    ArrayList<String> fileList = new ArrayList<>();
    /**
     * Index of the page now shown, starting at 0 and kept in the range 0 to the page count minus
     * one by the up/down handlers.
     */
    int yema = 0;
    /**
     * Page number string to absolute file path, e.g. "3" to ".../Lesson/3_a.png". Re-adding a page
     * replaces its entry, so repeated scans keep one path per number.
     */
    HashMap<String, String> map = new HashMap<>();
    // 投屏检测相关
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Last seen casting state. checkCastingStatus compares against it so the flag and the toast
     * change only on a transition.
     */
    private boolean isCasting = false;
    private Window window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mediaController and window are set before initView because initView uses both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showppt);
        getSupportActionBar().hide();//隐藏ActionBar
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制横屏
        mediaController = new MediaController(this);
        window = getWindow();
        initView();
        // Runs after initView, which has already added FLAG_SECURE when no presentation display
        // was present. isCasting starts false, so if a display is already attached, the first
        // check sees a change, clears the flag and shows the toast.
        initDisplayListener();
    }
    // 监听投屏状态
    private void initDisplayListener() {
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                checkCastingStatus();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                checkCastingStatus();
            }

            @Override
            public void onDisplayChanged(int displayId) {
                checkCastingStatus();
            }
        };
        // A null handler delivers the callbacks on the looper of the thread that registers, here
        // the main thread. Every callback re-checks the whole display list rather than looking at
        // the given id.
        displayManager.registerDisplayListener(displayListener, null);
        checkCastingStatus();
    }

    // 检查投屏状态
    private void checkCastingStatus() {
        boolean wasCasting = isCasting;
        isCasting = isExternalDisplayConnected();
        if (wasCasting != isCasting) {
            // Called only when the state flips, so repeated display changes during one session do
            // not re-show the toast.
            updateSecureFlag();
        }
    }

    // 判断是否连接有外接屏幕
    private boolean isExternalDisplayConnected() {
        if (displayManager == null) return false;
        // Only presentation displays (HDMI, Wi-Fi display) count as casting. A screen recorder's
        // virtual display is not one, so it does not clear FLAG_SECURE.
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display display : displays) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return true;
            }
        }
        return false;
    }

    // 根据投屏状态更新安全标志
    private void updateSecureFlag() {
        // Window flag changes must happen on the UI thread. The posted task reads isCasting when
        // it runs, not when it was posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isCasting) {
                    // 投屏时解除安全限制，允许录屏
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    Toast.makeText(ShouPPTActivity.this, "检测到投屏，已允许屏幕共享", Toast.LENGTH_SHORT).show();
                } else {
                    // 非投屏时恢复安全限制
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    public void initView() {
        // Sets the initial flag before any content is loaded, so pages are protected from the
        // first frame unless a presentation display is already attached.
        if (!isExternalDisplayConnected()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        core_video = findViewById(R.id.core_video);
        core_video.setMediaController(mediaController);
        // Links both ways so the controller's play/pause/seek act on core_video.
        mediaController.setMediaPlayer(core_video);
        //初始化videoView1的监听器
        show_video1 = findViewById(R.id.shou_video1);
        show_video1.setBackgroundResource(R.drawable.videobtn);
        show_video1.setOnClickListener(this);
        //退出
        show_cencel = findViewById(R.id.show_cencel);
        show_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //用于显示封面和ppt
        imageView = findViewById(R.id.show_image);
        iv_fengmian = findViewById(R.id.shou_fengmian);
        iv_fengmian.setOnClickListener(this);
        //ppt上下页
        text_up = findViewById(R.id.shou_up);
        text_up.setOnClickListener(this);
        text_down = findViewById(R.id.shou_down);
        text_down.setOnClickListener(this);
        //布局
        relativeLayout = findViewById(R.id.showppt_rl);

        // Expects a "filepath" extra naming the item and a "fmpath" extra naming the cover. Both
        // are parsed by splitting on "/" and "_" below.
        Bundle bundle = getIntent().getExtras();
        //要查看的课件路径和封面路径
        filePath = (String) bundle.get("filepath");
        fmpath = (String) bundle.get("fmpath");
        //获取阿里云OSS客户端，用于下载课件和图片
        oss = OssClient.getOssClient(this);


        WatermarkUtils.addWatermark(imageView, "美艺课件", 16, Color.GRAY, -45, 100, 160);


        // Order matters: pages are loaded into fileList and map before setDownloadFM puts the
        // cover on the main image, and getVedio only toggles the video button.
        setDownLoadFile();
        setDownloadFM();
        getVedio();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理投屏检测资源
        if (displayManager != null && displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // 重新检测投屏状态
        checkCastingStatus();
    }

    //从手机中获取课件
    public void setDownLoadFile() {

        // The item name is the text between the last "/" and the last "_" of filePath, e.g.
        // "a/b/Lesson_x" gives "Lesson". This folder must already exist, filled by purchase or
        // preload; this method never downloads.
        int i = filePath.lastIndexOf("/");
        int i1 = filePath.lastIndexOf("_");
        String substring1 = filePath.substring(i + 1, i1);
        File file1 = new File(getFilesDir() + "/" + substring1 + "/");
        if (!file1.exists()) {

            Toast.makeText(this, "请先购买或预加载", Toast.LENGTH_SHORT).show();

        } else {
            File file = new File(file1.getAbsolutePath());
            File[] files = file.listFiles();
            if (files.length != 0) {
                for (int i2 = 0; i2 < files.length; i2++) {
                    if (files[i2].isFile()) {
                        String absolutePath = files[i2].getAbsolutePath();
                        fileList.add(absolutePath);
                        // Page key is the file name up to its last "_", e.g. "2_p.png" gives "2".
                        // A file name without "_" would make this substring throw.
                        String substring = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.lastIndexOf("_"));
                        map.put(substring, absolutePath);
                    }
                }
                int i3 = filePath.lastIndexOf("/");
                int i4 = filePath.lastIndexOf("_");
                String substring = filePath.substring(i3 + 1, i4);
            }
        }


    }

    //从手机中获取课件，返回课件页数
    public int ReFlushDownLoadFile() {

        int i = filePath.lastIndexOf("/");
        int i1 = filePath.lastIndexOf("_");
        String substring1 = filePath.substring(i + 1, i1);
        File file1 = new File(getFilesDir() + "/" + substring1 + "/");
        File file = new File(file1.getAbsolutePath());
        File[] files = file.listFiles();

        if (file1.exists() && files.length != 0) {
            for (int i2 = 0; i2 < files.length; i2++) {
                if (files[i2].isFile()) {
                    String absolutePath = files[i2].getAbsolutePath();
                    fileList.add(absolutePath);
                    String substring = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.lastIndexOf("_"));
                    map.put(substring, absolutePath);
                }
            }
        }
        // A count of 5 lets the down button reach pages 0 to 4.
        return files == null ? 0 : files.length;
    }

    public void setDownloadFM() {
        // The cover file name is the last path segment of fmpath, e.g. "covers/c1.jpg" looks for
        // getFilesDir()/image/c1.jpg.
        String path = getFilesDir() + "/image/";
        File file = new File(path);
        if (!file.exists()) {

            Toast.makeText(this, "封面文件不存在", Toast.LENGTH_SHORT).show();

        } else {
            int i1 = fmpath.lastIndexOf("/");
            String substring1 = fmpath.substring(i1 + 1);
            File file1 = new File(path + substring1);
            if (!file1.exists()) {

                Toast.makeText(this, "封面文件不存在", Toast.LENGTH_SHORT).show();

            } else {
                int i2 = fmpath.lastIndexOf("/");
                String coverPath = path + fmpath.substring(i2 + 1);
                Uri uri1 = Uri.fromFile(new File(coverPath));
                iv_fengmian.setImageURI(uri1);
                // The cover is also put on the main view, so the screen opens on the cover instead
                // of page 0.
                imageView.setImageURI(uri1);
            }
        }
    }

    //从阿里云下载课件
    public void getPPTFile(String objectKey) {
        //该路径是课件+文件名
        int i1 = objectKey.lastIndexOf("/");
        int i2 = objectKey.lastIndexOf(".");
        String substring = objectKey.substring(i1 + 1, i2);
        //该路径是app内部路径+课件名
        File file = new File(getFilesDir() + "/" + substring + "/");
        // Downloads only when the local folder is absent. An existing folder, even a partly filled
        // one, is scanned instead of re-fetched.
        if (!file.exists()) {
            ListObjectsRequest listObjects = new ListObjectsRequest("meiyi-ym");
            //要获取的文件夹名
            listObjects.setPrefix("file/" + substring + "/");
            oss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
                @Override
                public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                    for (OSSObjectSummary objectSummary : result.getObjectSummaries()) {
                        Log.i("ListObjects", objectSummary.getKey() + "+++++++++++" + objectSummary.getStorageClass());
                        downloadOneFile(file, objectSummary.getKey());//下载文件夹所有文件，注意这里获取的是文件夹下所有图片的地址
                    }
                }

                @Override
                public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }
                }
            });
        } else {
            File file1 = new File(file.getAbsolutePath());
            File[] files = file1.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {

                    String absolutePath = files[i].getAbsolutePath();
                    fileList.add(absolutePath);
                    String substring1 = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.lastIndexOf("_"));
                    map.put(substring1, absolutePath);


                }
            }
        }


    }

    //下载具体文件
    public void downloadOneFile(File file, String ossobjetname) {
        // mkdir returns false when the folder already exists, so exists() is checked instead to
        // cover both the new-folder and existing-folder cases.
        file.mkdir();
        if (file.exists()) {
            // 创建GetObjectRequest对象
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", ossobjetname);//bucket名字，oss上的路径
            // 异步获取
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest get, GetObjectResult result) {
                    Log.d("start", "开始读取");
                    // The whole object is buffered in memory at its reported size. A length of
                    // zero or less writes nothing and reports nothing.
                    long contentLength = result.getContentLength();
                    if (contentLength > 0) {
                        int len = (int) contentLength;
                        byte[] bytes = new byte[len];
                        int turn = 0;
                        // read may return fewer bytes than asked. The loop keeps filling from
                        // offset turn until the full length is read; an early end or a read error
                        // leaves without writing the page.
                        while (turn < contentLength) {
                            try {
                                int read = result.getObjectContent().read(bytes, turn, len - turn);
                                if (read < 0) return;
                                turn += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            String path;
                            int i2 = ossobjetname.lastIndexOf("/");
                            // The local name is the object key's last segment, so pages keep the
                            // "<number>_..." form that the map keys rely on.
                            path = file.getAbsolutePath() + "/" + ossobjetname.substring(i2 + 1);
                            FileOutputStream outputStream = new FileOutputStream(path);
                            outputStream.write(bytes);
                            outputStream.flush();
                            outputStream.close();
                            // Registers the page on the UI thread as soon as it is written, so
                            // next/previous can reach it without reopening the screen.
                            runOnUiThread(() -> {
                                // fileList and map are plain collections also used by the click
                                // handlers, so they are changed only on the UI thread.
                                fileList.add(path);
                                String substring = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("_"));
                                map.put(substring, path);
                            });
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest get, ClientException e, ServiceException e1) {
                    runOnUiThread(() -> Toast.makeText(ShouPPTActivity.this, "下载图片失败", Toast.LENGTH_SHORT).show());
                }
            });
        }


    }

    /**
     * Rebuilds map from fileList and then shows page "0". Unlike the other methods, the folder
     * name here is cut at the last "." of filePath, not the last "_".
     */
    public void setData() {
        if (fileList.size() != 0) {
            for (int i = 0; i < fileList.size(); i++) {
                int i1 = fileList.get(i).lastIndexOf("/");
                int i2 = fileList.get(i).lastIndexOf("_");
                String substring = fileList.get(i).substring(i1 + 1, i2);
                map.put(substring, fileList.get(i));
            }
            int i1 = filePath.lastIndexOf("/");
            int i2 = filePath.lastIndexOf(".");
            String substring = filePath.substring(i1 + 1, i2);
            // Rebuilds the path from the folder and the stored file name; the name part keeps its
            // leading "/".
            Uri uri = Uri.fromFile(new File(getFilesDir() + "/" + substring + "/" + map.get("0").substring(map.get("0").lastIndexOf("/"))));
            imageView.setImageURI(uri);
        }
    }
    //从阿里云下载封面
    public void setFM(String objectKey) {
        String path = getFilesDir() + "/image/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        int i1 = objectKey.lastIndexOf("/");
        String coverPath = path + objectKey.substring(i1 + 1);
        File file1 = new File(coverPath);
        if (!file1.exists()) {
            // 创建请求对象，指定bucket和objectName
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", objectKey);
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest get, GetObjectResult result) {
                    Log.d("start", "开始读取");
                    long contentLength = result.getContentLength();
                    if (contentLength > 0) {
                        int len = (int) contentLength;
                        byte[] bytes = new byte[len];
                        int turn = 0;
                        while (turn < contentLength) {
                            try {
                                int read = result.getObjectContent().read(bytes, turn, len - turn);
                                if (read < 0) return;
                                turn += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            String path = getFilesDir() + "/image/";
                            int i2 = objectKey.lastIndexOf("/");
                            String path2 = path + objectKey.substring(i2 + 1);
                            System.out.println("+++++++++++++++封面图片地址:" + path2);
                            FileOutputStream outputStream = new FileOutputStream(path2);
                            outputStream.write(bytes);
                            outputStream.flush();
                            outputStream.close();
                            // The bitmap is decoded on the callback thread, and only the
                            // setImageBitmap call is posted to the UI thread.
                            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(path2));
                            runOnUiThread(() -> iv_fengmian.setImageBitmap(bitmap));

                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest get, ClientException e, ServiceException e1) {
                    runOnUiThread(() -> Toast.makeText(ShouPPTActivity.this, "下载封面图片失败", Toast.LENGTH_SHORT).show());
                }
            });
        } else {
            String imagePath = getFilesDir() + "/image/";
            int i2 = objectKey.lastIndexOf("/");
            String path2 = imagePath + objectKey.substring(i2 + 1);

            Uri uri = Uri.fromFile(new File(path2));
            iv_fengmian.setImageURI(uri);
        }
    }
    /**
     * The video is looked for at getFilesDir()/vedio/<name>_video.mp4, where name is cut from
     * filePath as in setDownLoadFile, e.g. "Lesson_x" gives "vedio/Lesson_video.mp4".
     */
    public void getVedio() {
        int i = filePath.lastIndexOf("/");
        int i1 = filePath.lastIndexOf("_");
        String substring1 = filePath.substring(i + 1, i1);
        File file = new File(getFilesDir() + "/vedio/" + substring1 + "_" + "video.mp4");
        if (file.exists()) {
            show_video1.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            show_video1.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        int i3 = filePath.lastIndexOf("/");
        int i4 = filePath.lastIndexOf("_");
        // Same item name as in setDownLoadFile. It is needed by the video and page branches to
        // build file paths.
        String substring = filePath.substring(i3 + 1, i4);
        switch (view.getId()) {
            case R.id.shou_video1:
                imageView.setVisibility(View.INVISIBLE);
                core_video.setVisibility(View.VISIBLE);
                // Only sets the source. Playback is started from the attached MediaController.
                core_video.setVideoPath(getFilesDir() + "/vedio/" + substring + "_" + "video.mp4");

                break;
            // The cover button swaps back to the image view and shows whatever page or cover was
            // last set.
            case R.id.shou_fengmian:
                imageView.setVisibility(View.VISIBLE);
                core_video.setVisibility(View.INVISIBLE);

                break;
            case R.id.shou_up:
                // yema is decremented even when no file is mapped for the new number; the image
                // then stays on the previous page.
                if (yema > 0) {
                    yema--;
                    if (map.get(String.valueOf(yema)) != null) {
                        Uri uri = Uri.fromFile(new File(getFilesDir() + "/" + substring + "/" + map.get(String.valueOf(yema)).substring(map.get(String.valueOf(yema)).lastIndexOf("/"))));
                        imageView.setImageURI(uri);
                    }
                }
                break;
            case R.id.shou_down:
                // Rescans first so pages downloaded while viewing are counted. With 5 entries and
                // yema at 4, the check fails and the "last page" toast is shown.
                int pageCount = ReFlushDownLoadFile();
                if (yema < pageCount - 1) {
                    yema++;
                    if (map.get(String.valueOf(yema)) != null) {
                        Uri uri = Uri.fromFile(new File(getFilesDir() + "/" + substring + "/" + map.get(String.valueOf(yema)).substring(map.get(String.valueOf(yema)).lastIndexOf("/"))));
                        imageView.setImageURI(uri);
                    }
                } else {
                    Toast.makeText(this, "最后一页", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

}
