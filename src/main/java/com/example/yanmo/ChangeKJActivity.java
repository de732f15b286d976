/*
 * Lets a teacher edit one existing courseware item and save the changes. The item arrives as a map
 * inside the launching intent; its fields fill the name label, age spinner, description box and
 * price box. Four pick buttons return through onActivityResult, which stores a local path and an
 * object name for the poster, video, preview image or homework image. On confirm, each picked file
 * is uploaded asynchronously to the OSS bucket, and any cached copy under the app's files
 * directory is overwritten with it. Description, price and age are then sent as separate Retrofit
 * update calls, and the screen closes without waiting for any of them.
 */
package com.example.yanmo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.UserAndCourService;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeKJActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btn_upload, btn_upimage1, btn_upimage2, btn_upimage3, btn_upimage4;
    /**
     * Request codes that tie a picker result back to its button; onActivityResult acts only on 1
     * (poster), 4 (video), 5 (preview) and 6 (homework), and 0 is the permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final int OPEN_GALLERY_REQUEST_CODE = 1;
    private static final int TAKE_PHOTO_REQUEST_CODE = 2;
    private static final int OPEN_FILE_REQUEST_CODE = 3;
    private static final int OPEN_VEDIO_REQUEST_CODE = 4;
    private static final int OPEN_YUGAO_REQUEST_CODE = 5;
    private static final int OPEN_ZUOYE_REQUEST_CODE = 6;
    /**
     * Set when a video is picked: the resolved file path, or the raw URI path when it cannot be
     * resolved.
     */
    private String videopath;//视频路径
    private String path;//海报路径
    /**
     * Built in initView and used on confirm for the three update calls, all keyed by the item's
     * "kid".
     */
    CoursewareService coursewareService;
    private TextView change_kjname;//课件名称
    /**
     * The whole "fmurl" value, used unchanged as the poster's object key so the upload replaces
     * the existing object; it stays null until a poster is picked, and null skips the poster
     * upload.
     */
    private String imagename;//海报名称
    /**
     * Replaced on every image pick; the image branches of onActivityResult all write to it.
     */
    InputStream inputStream;
    private EditText ed_change_jj;//修改简介内容
    private Spinner fenlei_spinner;//选择适龄
    private EditText ed_change_price;//修改价格
    /**
     * Read from the inputs only when the confirm button is pressed, then cleared before the screen
     * closes.
     */
    private String jianjie, price, age;//修改的数据
    private UserAndCourService userAndCourService;//当前用户的课程查询接口
    /**
     * Filled asynchronously by getCourCount and left at 0 until a successful response arrives.
     */
    private int courCount;//存储老师分享的课程数量
    /**
     * Holds the item being edited; the code reads the keys "kjurl", "age", "kjexplain", "price",
     * "fmurl" and "kid".
     */
    private HashMap courmap;//存储当前要修改的课件信息
    /**
     * The preview name is the base cut from "fmurl"; null means no preview image was picked, which
     * skips its upload and cache update.
     */
    private String yugaoname, yugaopath;//预告片内容
    private String zuoyename, zuoyepath;//作业内容
    private String videoname;//视频名称
    /**
     * Parsed from the "user" JSON extra in initdate.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initdate must run before initView, because initView reads courmap right away and would
        // fail on a null map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changekj);
        getSupportActionBar().hide();
        initdate();
        initView();
    }


    /*
     *  得到上一次传递过来的数据
     **/
    public void initdate() {
        //传递过来的user数据
        Intent intent = getIntent();
        String str_user = intent.getStringExtra("user");
        // The extra holds the user as a JSON string, which Gson turns back into a User.
        user = new Gson().fromJson(str_user, User.class);

        //传递过来的课件数据
        List courlist = (List) intent.getParcelableArrayListExtra("courmap").get(0);
        // The extra is nested: its first element is itself a list, and that list's first element
        // is the map of the item's fields.
        courmap = (HashMap) courlist.get(0);
    }


    /*
    *  初始化页面控件
    **/
    public void initView() {
        change_kjname = findViewById(R.id.change_kjname);
        // Shows the part of "kjurl" after its last underscore, e.g. "file/ab12_lesson.pdf" gives
        // "lesson.pdf". With no underscore, lastIndexOf gives -1 and the whole string is shown.
        change_kjname.setText(courmap.get("kjurl").toString().substring(courmap.get("kjurl").toString().lastIndexOf("_") + 1));
        btn_upimage1 = findViewById(R.id.btn_upimage1);
        btn_upimage2 = findViewById(R.id.btn_upimage2);
        btn_upimage3 = findViewById(R.id.btn_upimage3);
        btn_upimage4 = findViewById(R.id.btn_upimage4);
        btn_upload = findViewById(R.id.btn_upload);
        fenlei_spinner = findViewById(R.id.fenlei_spinner);
        //选中课件原来的适龄，第 n 项编号为 n
        fenlei_spinner.setSelection(Integer.parseInt(courmap.get("age").toString()) - 1);
        btn_upimage1.setOnClickListener(this);
        btn_upimage2.setOnClickListener(this);
        btn_upimage3.setOnClickListener(this);
        btn_upimage4.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
        ed_change_jj = findViewById(R.id.ed_change_jj);
        // Pre-fills the description with the item's current text so an unchanged field is sent
        // back as it was.
        ed_change_jj.setText(courmap.get("kjexplain").toString());
        ed_change_price = findViewById(R.id.ed_change_price);
        // The stored price may carry double quotes, e.g. "\"25\"", which are stripped to show 25.
        ed_change_price.setText(courmap.get("price").toString().replace("\"", ""));

        // Both services must exist before getCourCount runs, since it calls userAndCourService at
        // once.
        userAndCourService = ApiUtils.getUserAndCourService();
        coursewareService = ApiUtils.getCourServicr();
        getCourCount();
    }

    /*
     * 申请访问系统相册权限
     **/
    private void applyPermission() {
        //检查权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //申请权限，参数是一个数组，允许同时申请多个权限，最后一个参数是请求码；相册在 onRequestPermissionsResult 中打开
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            // Permission already held, so the picker opens straight away without a dialog.
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery opens once the request is answered, granted or not, as the button has
        // always opened it.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            openGallery();
        }
    }

    /**
     * 打开系统相册
     */
    private void openGallery() {
        // Picks from the shared image collection; the chosen image comes back to onActivityResult
        // under code 1.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
    }

    /**
     * 打开预告片相册
     */
    private void openYugaoGallery() {
        // Same image picker as the poster; only the request code differs, so onActivityResult
        // stores the result in the preview fields.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, OPEN_YUGAO_REQUEST_CODE);
    }

    /**
     * 打开作业相册
     */
    private void openZuoyeGallery() {
        // Same picker again, with code 6 sending the result to the homework fields.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, OPEN_ZUOYE_REQUEST_CODE);
    }

    /**
     * 打开视频相册
     */
    private void openVedioSelecter() {
        //隐式意图  可以选择想要的视频
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks for any video content; the result comes back under code 4 and is resolved by
        // getRealFilePath.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
        startActivityForResult(intent, OPEN_VEDIO_REQUEST_CODE);
    }

    /**
     * 数据的处理（回调）
     * 1是海报相册返回
     * 4是视频选择返回
     * 5是预告片相册返回
     * 6是作业相册返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch fills one pair of path and name fields; a name left null later tells the
        // confirm handler to skip that item.
        if (requestCode == OPEN_GALLERY_REQUEST_CODE) {
            try {
                // A cancelled pick leaves the stored path and name unchanged, so nothing is
                // uploaded for that item.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // The stream is opened and decoded, but the stored value is the file
                            // path read from MediaStore's DATA column through getPathFormUri.
                            inputStream = getContentResolver().openInputStream(data.getData());
                            BitmapFactory.decodeStream(inputStream);
                            path = getPathFormUri(uri);
                            // The poster keeps the item's existing object key, so the new image
                            // overwrites the old one.
                            imagename = courmap.get("fmurl").toString();

                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode==OPEN_YUGAO_REQUEST_CODE){
            try {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            inputStream = getContentResolver().openInputStream(data.getData());
                            BitmapFactory.decodeStream(inputStream);
                            yugaopath = getPathFormUri(uri);
                            // Cuts the base name out of "fmurl" between its last slash and last
                            // underscore, e.g. "image/ab12_fm" gives "ab12"; the confirm handler
                            // adds "_yugao".
                            int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                            int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                            // If "fmurl" has no underscore, or its last underscore comes before
                            // its last slash, substring throws here.
                            yugaoname = courmap.get("fmurl").toString().substring(startIndex+1,endIndex);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if (requestCode==OPEN_ZUOYE_REQUEST_CODE){
            try {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            inputStream = getContentResolver().openInputStream(data.getData());
                            BitmapFactory.decodeStream(inputStream);
                            // Same path lookup as the poster; the name is built from the same
                            // "fmurl" base with "_zuoye" added on confirm.
                            zuoyepath = getPathFormUri(uri);
                            //从封面地址中截取作业名称
                            int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                            int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                            zuoyename = courmap.get("fmurl").toString().substring(startIndex+1,endIndex);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == OPEN_VEDIO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Unlike the image branches, this one reads data directly, so it relies on a
                // non-null intent when the result is RESULT_OK.
                if (data.getData() != null) {
                    //视频地址
                    Uri uri_video = data.getData();
                    //取不到真实路径时使用uri中的路径
                    if (ChangeKJActivity.getRealFilePath(getApplicationContext(), uri_video) == null) {
                        videopath = uri_video.getPath();
                    } else {
                        videopath = ChangeKJActivity.getRealFilePath(getApplicationContext(), uri_video);
                    }
                    int startIndex  = courmap.get("fmurl").toString().lastIndexOf("/");
                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                    // The video shares the "fmurl" base, e.g. "ab12", and becomes
                    // "file/ab12_video.mp4" when uploaded.
                    videoname = courmap.get("fmurl").toString().substring(startIndex+1,endIndex);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the poster button goes through the storage permission check; the other three open
        // their pickers directly.
        switch (v.getId()) {
            case R.id.btn_upimage1:
                applyPermission();
                break;
            case R.id.btn_upimage2:
                openVedioSelecter();
                break;
            case R.id.btn_upimage3:
                openYugaoGallery();
                break;
            case R.id.btn_upimage4:
                openZuoyeGallery();
                break;
            case R.id.btn_upload:
                // Nothing is uploaded or updated until the user confirms; cancelling only closes
                // the dialog and keeps every picked value.
                new AlertDialog.Builder(this).setMessage("确认是否修改")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The poster is uploaded to its existing key from the picked path,
                                // then the local cached copy is replaced. The upload runs
                                // asynchronously, so the cache update below does not wait for it.
                                if(imagename!=null){
                                    //上传海报
                                    uploadFM(imagename,path);
                                    //将本地的海报更新
                                     int endIndex = imagename.lastIndexOf("/");
                                    // The poster's cache file sits under the files directory at
                                    // the same relative path as its object key.
                                    File file = new File(getFilesDir()+"/"+courmap.get("fmurl").toString());
                                    FileOutputStream outp = null;
                                    FileInputStream inp = null;
                                    System.out.println("++++"+file.getPath());
                                    // Only a copy that already exists is replaced; if none is
                                    // cached, nothing is written locally and the new image is only
                                    // uploaded.
                                    if (!file.exists()) {
                                        //本地没有该文件时不做处理
                                    } else {
                                        //删除本地资源
                                        file.delete();
                                        try {
                                            // Re-reads the picked file from the path saved in
                                            // onActivityResult and copies it over the deleted
                                            // cache file.
                                            inp = new FileInputStream(path);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        // A picked file that cannot be opened is not copied: the cache stays deleted and the
                                        // readers fetch the object again.
                                        if (inp != null) {
                                            try {
                                                outp = new FileOutputStream(file);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            // Copies in 1024-byte chunks until read returns -1 at
                                            // the end of the file.
                                            byte[] buff = new byte[1024];
                                            int len;
                                            try {
                                                while ((len = inp.read(buff)) != -1) {
                                                    outp.write(buff, 0, len);
                                                }
                                                outp.close();
                                                inp.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // The preview is stored under "image/<base>_yugao", e.g.
                                // "image/ab12_yugao", and its cache file uses the same relative
                                // path under the files directory.
                                if (yugaoname!=null){
                                    uploadYG("image/"+yugaoname+"_yugao",yugaopath);
                                    //将本地的预告片更新
                                    File file = new File(getFilesDir() + "/image/" + yugaoname+"_yugao");
                                    FileOutputStream outp = null;
                                    FileInputStream inp = null;
                                    if (!file.exists()) {
                                        //本地没有该文件时不做处理
                                    } else {
                                        //删除本地资源
                                        file.delete();
                                        try {
                                            // Copies from the picked preview path using the same
                                            // delete-then-copy steps as the poster.
                                            inp = new FileInputStream(new File(yugaopath));
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        if (inp != null) {
                                            try {
                                                outp = new FileOutputStream(file);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            byte[] buff = new byte[1024];
                                            int len;
                                            try {
                                                while ((len = inp.read(buff)) != -1) {
                                                    outp.write(buff, 0, len);
                                                }
                                                outp.close();
                                                inp.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                if (zuoyename!=null){
                                    // The homework image follows the preview's pattern, with key
                                    // "image/<base>_zuoye" and the same relative cache path.
                                    uploadZY("image/"+zuoyename+"_zuoye",zuoyepath);
                                    //将本地的作业更新
                                    File file = new File(getFilesDir() + "/image/" + zuoyename+"_zuoye");
                                    FileOutputStream outp = null;
                                    FileInputStream inp = null;
                                    if (!file.exists()) {
                                        //本地没有该文件时不做处理
                                    } else {
                                        //删除本地资源
                                        file.delete();
                                        try {
                                            // Reads the picked homework file for the local copy.
                                            inp = new FileInputStream(new File(zuoyepath));
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        if (inp != null) {
                                            try {
                                                outp = new FileOutputStream(file);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            byte[] buff = new byte[1024];
                                            int len;
                                            try {
                                                while ((len = inp.read(buff)) != -1) {
                                                    outp.write(buff, 0, len);
                                                }
                                                outp.close();
                                                inp.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                if (videoname!=null){
                                    // The video's object key starts with "file/", but its cache
                                    // file sits under "vedio/" in the files directory, so the two
                                    // paths differ.
                                    uploadVideo("file/"+videoname+"_video.mp4",videopath);
                                    //将本地的视频更新
                                    File file = new File(getFilesDir() + "/vedio/" + videoname+"_video.mp4");
                                    FileOutputStream outp = null;
                                    FileInputStream inp = null;
                                    if (!file.exists()) {
                                        //本地没有该文件时不做处理
                                    } else {
                                        //删除本地资源
                                        file.delete();
                                        try {
                                            // Reads the video from the path chosen in
                                            // onActivityResult, which may be a raw URI path if it
                                            // could not be resolved.
                                            inp = new FileInputStream(new File(videopath));
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        if (inp != null) {
                                            try {
                                                outp = new FileOutputStream(file);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            byte[] buff = new byte[1024];
                                            int len;
                                            try {
                                                while ((len = inp.read(buff)) != -1) {
                                                    outp.write(buff, 0, len);
                                                }
                                                outp.close();
                                                inp.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                jianjie = ed_change_jj.getText().toString().trim();
                                // Removes line breaks and turns ASCII commas, underscores and
                                // periods into their full-width or dash forms, e.g. "a,b_c."
                                // becomes "a，b—c。".
                                jianjie = jianjie.replace("\n","").replace(",","，").replace("_","—").replace("-","-").replace(".","。");
                                // Price is sent as typed, trimmed only when the request is made
                                // below.
                                price = ed_change_price.getText().toString();
                                // Turns the spinner label into its age code "1" to "11"; an
                                // unlisted label gives null and skips the age update.
                                age = getSpinnerString(fenlei_spinner.getSelectedItem().toString());

                                //更新简介
                                if(jianjie!=null){
                                    // Sent without waiting for the reply; the empty callbacks mean
                                    // neither success nor failure is reported to the user.
                                    coursewareService.updExplain(jianjie,courmap.get("kid").toString()).enqueue(new Callback<Result>() {
                                        @Override
                                        public void onResponse(Call<Result> call, Response<Result> response) {
                                        }

                                        @Override
                                        public void onFailure(Call<Result> call, Throwable t) {

                                        }
                                    });

                                }
                                //更新价格
                                if(!price.equals("") && price!=null){
                                    // An empty price box skips the price update, so the stored
                                    // price stays as it was.
                                    coursewareService.updPrice(price.trim(),courmap.get("kid").toString()).enqueue(new Callback<Result>() {
                                        @Override
                                        public void onResponse(Call<Result> call, Response<Result> response) {
                                        }

                                        @Override
                                        public void onFailure(Call<Result> call, Throwable t) {

                                        }
                                    });
                                }
                                //更新适龄
                                if (age!=null){
                                    // Sends the age code chosen above, keyed by the same "kid".
                                    coursewareService.updAge(age,courmap.get("kid").toString()).enqueue(new Callback<Result>() {
                                        @Override
                                        public void onResponse(Call<Result> call, Response<Result> response) {
                                        }

                                        @Override
                                        public void onFailure(Call<Result> call, Throwable t) {

                                        }
                                    });
                                }
                                // Clears the edited values before the screen closes.
                                price = "";
                                age = "";
                                jianjie = "";
                                yugaoname = "";
                                zuoyename = "";
                                videoname = "";
                                // Closes right after queuing everything; the uploads and the three
                                // update calls finish in the background with no result shown.
                                finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
        }
    }

    /**
     * 获得老师已经分享的全部课程
     */
    public void getCourCount() {
        //获得用户名，调用老师全部课程方法，获得老师已上传的课程数量
        userAndCourService.selAll(ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new Callback<Result>() {
            // On Android, Retrofit delivers this callback on the main thread, so writing courCount
            // here does not race with the UI code.
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // The count is read through its text form, so both "3" and "3.0" parse. intValue
                // truncates, turning 3.0 into 3. An error status has no body and leaves it at 0.
                if (response.isSuccessful()) {
                    Double d = Double.parseDouble(response.body().getData().toString());
                    courCount = d.intValue();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    /**
     * 根据图片的uri得到路径
     */
    public String getPathFormUri(Uri uri) {
        // Reads MediaStore's DATA column, which holds the file path of the picked image.
        String[] filepath = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, filepath, null, null, null);
        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Uses the first row of the query; a single-item URI returns just one row.
        cursor.moveToFirst();
        String path = cursor.getString(index);
        cursor.close();
        return path;
    }

    //用户上传名称转换
    public String getlastname(String str) {
        // Keeps the text after the last slash and removes every underscore, e.g. "image/ab_12_fm"
        // gives "ab12fm".
        int index = str.lastIndexOf("/");
        str = str.substring(index + 1);
        str = str.replace("_", "");
        return str;
    }

    /**
     * 上传视频
     *
     * @param uri
     */
    public void uploadVideo(String uri, String path) {
        // Uploads the local file at path under the object key given in uri; the put is
        // asynchronous and returns at once.
        PutObjectRequest request = new PutObjectRequest("lmc-yanmo", uri, path);
        OssClient.getOssClient(ChangeKJActivity.this).asyncPutObject(request,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    }

                    // Only local client errors such as network failures are printed; a server-side
                    // error reaches this callback without being logged.
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // 请求异常
                        if (clientExcepion != null) {
                            // 本地异常如网络异常等
                            clientExcepion.printStackTrace();
                        }
                    }
                });

    }

    /**
     * 上传海报
     *
     * @param uri
     */
    public void uploadFM(String uri, String path) {
        // Same asynchronous put as the video, used for the poster with its existing "fmurl" key.
        PutObjectRequest request = new PutObjectRequest("lmc-yanmo", uri, path);
        OssClient.getOssClient(ChangeKJActivity.this).asyncPutObject(request,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // 请求异常
                        if (clientExcepion != null) {
                            // 本地异常如网络异常等
                            clientExcepion.printStackTrace();
                        }
                    }
                });

    }

    /**
     * 上传预告片
     *
     * @param uri
     */
    public void uploadYG(String uri, String path) {
        // Same asynchronous put, used for the preview image.
        PutObjectRequest request = new PutObjectRequest("lmc-yanmo", uri, path);
        OssClient.getOssClient(ChangeKJActivity.this).asyncPutObject(request,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // 请求异常
                        if (clientExcepion != null) {
                            // 本地异常如网络异常等
                            clientExcepion.printStackTrace();
                        }
                    }
                });

    }

    /**
     * 上传作业
     *
     * @param uri
     */
    public void uploadZY(String uri, String path) {
        // Same asynchronous put, used for the homework image.
        PutObjectRequest request = new PutObjectRequest("lmc-yanmo", uri, path);
        OssClient.getOssClient(ChangeKJActivity.this).asyncPutObject(request,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // 请求异常
                        if (clientExcepion != null) {
                            // 本地异常如网络异常等
                            clientExcepion.printStackTrace();
                        }
                    }
                });
    }

    //根据视频的uri得到视频真实的路径
    public static String getRealFilePath(final Context context, final Uri uri) {
        // Turns a URI into a file path by its scheme: file and schemeless URIs use their own path,
        // content URIs are looked up, and any other scheme returns null.
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Content URIs are resolved through the DATA column; a null cursor, an empty result or
            // a missing column leaves data null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    //转换选中的适龄
    public String getSpinnerString(String str){
        // Maps each of the eleven course labels to its code "1" to "11"; any other label falls
        // through and returns null.
        String returnstr = null;
        switch (str){
            case "创意启蒙课程":
                returnstr = "1";
                break;
            case "创意儿童课程":
                returnstr = "2";
                break;
            case "少儿动漫课程":
                returnstr = "3";
                break;
            case "大师动漫课程":
                returnstr = "4";
                break;
            case "儿童水粉课程":
                returnstr = "5";
                break;
            case "基础素描课程":
                returnstr = "6";
                break;
            case "儿童彩铅课程":
                returnstr = "7";
                break;
            case "专业素描课程":
                returnstr = "8";
                break;
            case "专业水粉课程":
                returnstr = "9";
                break;
            case "硬笔书法课程":
                returnstr = "10";
                break;
            case "软笔书法课程":
                returnstr = "11";
                break;
        }
        return returnstr;
    }
}
