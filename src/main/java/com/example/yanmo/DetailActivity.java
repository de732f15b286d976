/*
 * Shows the detail page for one courseware item. It reads the author and the course map passed in
 * the launching Intent, fills views from that map, and then refreshes the sold count, price,
 * explanation, like, follow and purchase state through Retrofit calls whose callbacks update views
 * on success. The logged-in user from ActivityCollector.getUser_2() is compared with the author to
 * decide whether this is the owner's page: owners cannot buy and see an edit link, while others
 * may buy, like and follow. Course files are fetched by starting DownloadFileService for owners or
 * buyers, and two Handler loops poll the app's files directory every two seconds until the
 * downloaded preview and homework images appear. Long presses copy those images into the device
 * gallery on a worker thread, and the share label posts a web card with a compressed cover
 * thumbnail.
 */
package com.example.yanmo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.OSS;
import com.example.yanmo.mapper.AttentionService;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZanService;
import com.example.yanmo.pojo.User;
import com.example.yanmo.pojo.YiGouItemPoJo;
import com.example.yanmo.service.DownloadFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the shared click listener for the buy button, cover image, like icon and follow label,
 * dispatching on view id in onClick; the cancel, share, edit and long-press listeners are separate
 * anonymous classes set up in bindView.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_cencel;
    private ImageView im_zan;
    private TextView btn_attention,tv_detil_title;
    private ImageView im_fengmian,image_zuoye,image_yugao;
    private TextView tv_price,tv_name,tv_jianjie,tv_share;
    private Button buy_button;
    private TextView tv_detail_change,tv_detail_number;
    /**
     * Records which image a long press targeted, false for the homework image and true for the
     * preview image, so onRequestPermissionsResult can save the right file once permission is
     * granted.
     */
    private boolean flag=false;
    /**
     * Sold count as text; the sales query in bindView writes it and falls back to "0" on every
     * non-success path.
     */
    private String number="0";
    /**
     * Author of the shown course, parsed from the Intent's JSON extra in initData; its username is
     * compared with getUser_2() throughout to detect the owner.
     */
    User user;
    /**
     * Raw course record from the Intent; the code reads the keys kid, kjurl, fmurl, price and
     * kjexplain and calls toString on each, so a missing key throws.
     */
    HashMap courmap;
    ZanService zanService;
    AttentionService attentionService;
    YuerService yuerService;
    private PurchaseService purchaseService;
    CoursewareService coursewareService;
    DownloadFileService downloadFileService;
    /**
     * Main-thread Handler that owns the delayed title update and both image polling loops.
     */
    private Handler handler = new Handler();
    /**
     * Whether the page believes the logged-in user follows the author; the initial follow query
     * seeds it, it flips only after a follow or unfollow call returns code 200, and it decides
     * which of the two calls a tap sends.
     */
    private boolean attenFlag;
    OSS oss;
    /**
     * Callback handed to the share action in onShareClick; each outcome except the start shows a
     * short toast on this page.
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(DetailActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable's message is appended to the failure toast, so a throwable without a
            // message shows null there.
            Toast.makeText(DetailActivity.this, "分享失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(DetailActivity.this, "分享取消", Toast.LENGTH_SHORT).show();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the action bar before inflating the layout; getSupportActionBar returns null for
        // themes without one, and this call would then throw.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_detail);
        // The services must exist before bindView, which enqueues queries on them immediately.
        zanService= ApiUtils.getZanServicr();
        attentionService=ApiUtils.getAttenService();
        yuerService=ApiUtils.getYuerService();
        purchaseService=ApiUtils.getPurchaseService();
        oss = OssClient.getOssClient(this);
        // Order matters: initData fills user and courmap, bindView reads both and assigns every
        // view, and setTitleDelayed later writes tv_detil_title, which bindView looks up.
        initData();
        bindView();
        setTitleDelayed();
        // Owner branch: the author needs no purchase check, so the course file download starts
        // straight away when the local copy is missing.
        if(user.getUsername().equals(ActivityCollector.getInstance().getUser_2().getUsername())){
            // 下载文件
            int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
            int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
            String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
            File localFile = new File(getFilesDir() + "/" +objectName);
            if(!localFile.exists()){
                // DownloadFileService receives kjurl under both the filepath and fmpath keys.
                Intent intent=new Intent(this, DownloadFileService.class);
                Bundle bundle=new Bundle();
                bundle.putString("filepath",courmap.get("kjurl").toString());
                bundle.putString("fmpath",courmap.get("kjurl").toString());
                intent.putExtras(bundle);
                startService(intent);
            }
        }
        else {
            // Non-owner branch: the download starts only when the server reports a purchase with
            // code 200; other codes and network failures do nothing.
            purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser_2().getUsername(),courmap.get("kid").toString()).
                    enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.isSuccessful()){
                                if(response.body().getCode()==200){
                                    // 下载文件
                                    int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                                    String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                                    File localFile = new File(getFilesDir() + "/" +objectName);
                                    if(!localFile.exists()){
                                        Intent intent=new Intent(DetailActivity.this, DownloadFileService.class);
                                        Bundle bundle=new Bundle();
                                        bundle.putString("filepath",courmap.get("kjurl").toString());
                                        bundle.putString("fmpath",courmap.get("kjurl").toString());
                                        intent.putExtras(bundle);
                                        startService(intent);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {

                        }
                    });
        }
        // Runs for owners and non-owners alike; a code 200 purchase record makes the buy button
        // unclickable. bindView sends the same query and also relabels the button.
        purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser_2().getUsername(),courmap.get("kid").toString()).
                enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(response.isSuccessful()){
                            if(response.body().getCode()==200){
                                buy_button.setClickable(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the page, so the price and explanation that
        // bindView set from the Intent are replaced by the server's current values.
        purchaseService.selItemBykjid(courmap.get("kid").toString()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    if(response.body().getCode()==200){
                        // The data arrives as a generic object, so it is serialized back to JSON
                        // and parsed into YiGouItemPoJo, using the yyyy-MM-dd date format in both
                        // directions.
                        Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                        String s=gson.toJson(response.body().getData());
                        YiGouItemPoJo yiGouPoJo= gson.fromJson(s,YiGouItemPoJo.class);
                        tv_price.setText(yiGouPoJo.getCourseware().getPrice().toString());
                        tv_jianjie.setText(yiGouPoJo.getCourseware().getKjexplain());
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loops and the delayed title, which would otherwise keep this page alive.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Expects the extra "user" as JSON for User, and the extra "courmap" as a list whose first
     * element is itself a list of maps; only the first map of that inner list is kept. The edit
     * link in bindView builds the same two-level nesting when it launches ChangeKJActivity.
     */
    public void initData(){
        Intent intent = getIntent();
        String s = intent.getStringExtra("user");
        Gson gson = new Gson();
        user = gson.fromJson(s, User.class);
        ArrayList arrayList = intent.getParcelableArrayListExtra("courmap");
        // Unchecked cast; an empty outer or inner list throws IndexOutOfBoundsException here.
        List<HashMap> maps = (List<HashMap>) arrayList.get(0);
        courmap = maps.get(0);
    }

    /**
     * Looks up views, attaches listeners and fires the server queries for sold count, purchase,
     * like and follow state. Retrofit delivers the callbacks on the main thread after this method
     * returns, so every view a callback touches is already assigned.
     */
    public void bindView() {
        tv_detail_number=(TextView)findViewById(R.id.tv_detail_number);
        purchaseService.selAllBykjid(courmap.get("kid").toString()).enqueue(new Callback<Result>(){
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    if(response.body().getCode()==200) {
                        // Everything before the last dot of the data's string form is kept, so
                        // "12.0" shows as 12; a string with no dot makes lastIndexOf return -1,
                        // and substring then throws.
                        number=response.body().getData().toString().substring(0,response.body().getData().toString().lastIndexOf("."));

                        tv_detail_number.setText("已售:"+number);
                    }
                    else {
                        // Any other code, an unsuccessful response and a network failure all show
                        // a count of 0.
                        number="0";

                        tv_detail_number.setText("已售:"+number);
                    }
                }
                else {
                    number="0";
                    tv_detail_number.setText("已售:"+number);
                }
            }
            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                number="0";
                tv_detail_number.setText("已售:"+number);
            }
        });
        tv_cencel=(TextView)findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_share=(TextView)findViewById(R.id.tv_share);
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClick();
            }
        });

        buy_button = (Button)findViewById(R.id.buy_button);
        tv_detail_change=(TextView)findViewById(R.id.tv_detail_change);
        // Owner check with a null guard: the author sees the edit link and cannot press buy.
        if( ActivityCollector.getInstance().getUser_2()!=null&&ActivityCollector.getInstance().getUser_2().getUsername().equals(user.getUsername())){
            tv_detail_change.setVisibility(View.VISIBLE);
            buy_button.setClickable(false);
        }
        tv_detail_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(DetailActivity.this,ChangeKJActivity.class);
                Gson gson=new Gson();
                intent.putExtra("user",gson.toJson(user));
                List<HashMap>list=new ArrayList<HashMap>();
                list.add(courmap);
                ArrayList l=new ArrayList();
                l.add(list);
                intent.putParcelableArrayListExtra("courmap",l);
                startActivity(intent);
            }
        });
        image_zuoye = (ImageView)findViewById(R.id.image_zuoye);
        image_zuoye.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Set before the permission request because the result callback arrives later and
                // must know which image to save.
                flag=false;
                // 检查是否有对应权限
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && (ContextCompat.checkSelfPermission(DetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    // 如果没拥有对应权限，则申请权限
                    ActivityCompat.requestPermissions(DetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    // 已拥有对应权限，保存图片
                    int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                    // Only API levels below 28 check WRITE_EXTERNAL_STORAGE; on newer levels, or
                    // once the permission is granted, the save proceeds directly. The file is
                    // files/image/<name>_zuoye, with the name cut from fmurl as in onCreate, and
                    // nothing happens if it does not exist yet.
                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                    String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                    File localFile = new File(getFilesDir() + "/image/" +objectName+"_zuoye");
                    if(localFile.exists()){
                        SaveImage(localFile.getAbsolutePath());
                    }

                }


                return false;
            }
        });
        image_yugao = (ImageView)findViewById(R.id.image_yugao);
        image_yugao.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // true marks the preview image, so onRequestPermissionsResult saves the _yugao
                // file.
                flag=true;
                // 检查是否有对应权限
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && (ContextCompat.checkSelfPermission(DetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    // 如果没拥有对应权限，则申请权限
                    ActivityCompat.requestPermissions(DetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    // 已拥有对应权限，保存图片
                    int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                    String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                    File localFile = new File(getFilesDir() + "/image/" +objectName+"_yugao");
                    if(localFile.exists()){
                        SaveImage(localFile.getAbsolutePath());
                    }

                }


                return false;
            }
        });
        // Marks the course as bought for the logged-in user: code 200 relabels the button and
        // disables it.
        if(ActivityCollector.getInstance().getUser_2()!=null){
            purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser_2().getUsername(),courmap.get("kid").toString()).enqueue(
                    new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.isSuccessful()&&response.body().getCode()==200){
                                buy_button.setText("已 购");
                                buy_button.setClickable(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {

                        }
                    });
        }
        tv_detil_title = (TextView)findViewById(R.id.tv_detil_title);
        buy_button.setOnClickListener(this);
        tv_price = (TextView)findViewById(R.id.tv_price_detail);
        // Initial price from the Intent with double quotes stripped; onResume later overwrites it
        // with the server value.
        tv_price.setText(this.courmap.get("price").toString().replace("\"",""));
        tv_name = (TextView)findViewById(R.id.tv_detail_name);
        tv_name.setText(this.user.getName());
        tv_jianjie =(TextView)findViewById(R.id.tv_detail_jianjie);
        tv_jianjie.setText(courmap.get("kjexplain").toString());
        im_zan=(ImageView) findViewById(R.id.detail_zan);
        im_fengmian = (ImageView)findViewById(R.id.image_detail);
        im_fengmian.setOnClickListener(this);
        // Like state query: code 400 is taken as already liked and shows zan_end; any other result
        // keeps the layout's icon.
        zanService.selAZan(ActivityCollector.getInstance().getUser_2().getUsername(),courmap.get("kid").toString()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()&&response.body().getCode()==400){
                    im_zan.setImageResource(R.drawable.zan_end);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
        im_zan.setOnClickListener(this);
        btn_attention=(TextView)findViewById(R.id.detail_attention);
        // Follow state: on the author's own page the label stays at follow and is disabled;
        // otherwise code 200 means not yet followed and any other code means followed, which seeds
        // attenFlag.
        attentionService.selAAtten(ActivityCollector.getInstance().getUser_2().getUsername(),user.getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    if(ActivityCollector.getInstance().getUser_2().getUsername().equals(user.getUsername())){
                        btn_attention.setText("关注");
                        btn_attention.setClickable(false);
                    }
                    else {
                        if(response.body().getCode()!=200){
                            btn_attention.setText("已关注");
                            attenFlag=true;
                        }
                        else {
                            btn_attention.setText("关注");
                            attenFlag=false;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
        btn_attention.setOnClickListener(this);
        // All three image setters take the same fmurl; the preview and homework setters start
        // polling when their files are missing.
        setFM(this.courmap.get("fmurl").toString());
        setYG(this.courmap.get("fmurl").toString());
        setZY(this.courmap.get("fmurl").toString());
    }

    /**
     * Looks for a file under the files directory at the full fmurl path and shows it as the cover
     * only if it is present; nothing retries later.
     */
    public void setFM(String url){
        File localFile = new File(getFilesDir() + "/" +url);
        if(localFile.exists()){
            Uri uri = Uri.fromFile(localFile);
            this.im_fengmian.setImageURI(uri);
        }
    }
    public void setYG(String url){
        // Keeps the text between the last slash and the last underscore, so "covers/abc_1.png"
        // becomes "abc" and the file checked is files/image/abc_yugao.
        url = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("_"));
        File localFile = new File(getFilesDir() + "/image/"+url+"_yugao");
        if(localFile.exists()){
            Uri uri = Uri.fromFile(localFile);
            this.image_yugao.setImageURI(uri);
        }
        else {
            startRefreshLoop(courmap.get("fmurl").toString());
        }
    }
    //每2秒判断一次是否下载完成
    private void startRefreshLoop(String url) {
        // Reschedules itself every 2000 ms on the handler until files/image/<name>_yugao exists,
        // or until onDestroy removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 执行刷新操作
                String  url2 = url;
                // Each tick recomputes the name from url, which stays the full fmurl passed
                // through every reschedule.
                url2 = url2.substring(url2.lastIndexOf("/")+1, url2.lastIndexOf("_"));
                File localFile = new File(getFilesDir() + "/image/"+url2+"_yugao");
                if(localFile.exists()){
                    Uri uri = Uri.fromFile(localFile);
                    image_yugao.setImageURI(uri);
                }
                else {
                    startRefreshLoop(url);
                }
            }
        }, 2000); // 延迟2秒后再次检查
    }
    /**
     * Same two-second poll as startRefreshLoop, but for files/image/<name>_zuoye and image_zuoye;
     * it stops once the file exists or onDestroy clears the handler.
     */
    private void startRefreshLoop2(String url) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 执行刷新操作
                String  url2 = url;
                url2 = url2.substring(url2.lastIndexOf("/")+1, url2.lastIndexOf("_"));
                File localFile = new File(getFilesDir() + "/image/"+url2+"_zuoye");
                if(localFile.exists()){
                    Uri uri = Uri.fromFile(localFile);
                    image_zuoye.setImageURI(uri);
                }
                else {
                    startRefreshLoop2(url);
                }
            }
        }, 2000); // 延迟2秒后再次检查
    }
    /**
     * Homework counterpart of setYG: shows files/image/<name>_zuoye if present, and otherwise
     * starts startRefreshLoop2 with the full fmurl.
     */
    public void setZY(String url){
        url = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("_"));
        File localFile = new File(getFilesDir() + "/image/"+url+"_zuoye");
        if(localFile.exists()){
            Uri uri = Uri.fromFile(localFile);
            this.image_zuoye.setImageURI(uri);
        }
        else {
            startRefreshLoop2(courmap.get("fmurl").toString());
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; the buy, follow and like branches compare the author with
        // getUser_2() first, so authors cannot buy, follow or like their own course.
        switch (view.getId()) {
            case R.id.buy_button:
                // Free path: a price of exactly "0.00" after removing quotes records the purchase
                // directly, without the order page; "0", "0.0" or any other form goes to
                // DingDanActivity.
                if(courmap.get("price").toString().replace("\"","").equals("0.00")&&!ActivityCollector.getInstance().getUser_2().getUsername().
                        equals(user.getUsername())){
                    java.util.Date currentDate = new java.util.Date();
                    // The purchase date is sent as a java.sql.Date built from the current time in
                    // milliseconds.
                    Date mySQLDate = new Date(currentDate.getTime());
                    purchaseService.insPurchase(courmap.get("kid").toString(),
                            ActivityCollector.getInstance().getUser_2().getUsername(),getOrderNo(),mySQLDate).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.isSuccessful()){
                                // On code 200 the button is locked and DownloadFileService starts
                                // fetching the course; an unsuccessful HTTP response shows a
                                // failure toast, while a successful one with another code shows
                                // nothing.
                                if(response.body().getCode()==200){
                                    buy_button.setText("已 购");
                                    buy_button.setClickable(false);
                                    Toast.makeText(DetailActivity.this,"购买成功,正在加载",Toast.LENGTH_SHORT).show();
                                    Intent intent=new Intent(DetailActivity.this, DownloadFileService.class);
                                    Bundle bundle=new Bundle();
                                    bundle.putString("filepath",courmap.get("kjurl").toString());
                                    bundle.putString("fmpath",courmap.get("kjurl").toString());
                                    intent.putExtras(bundle);
                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(DetailActivity.this,"购买失败,请重试",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(DetailActivity.this,"购买失败,请重试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (user.getUsername().equals(ActivityCollector.getInstance().getUser_2().getUsername())){//自己的课件不能购买
                    buy_button.setClickable(false);
                }
                else {
                    // Paid path: DingDanActivity gets the price, the author's username, kjurl
                    // under both kjname and fmpath, and the course id as courid.
                    Intent intent = new Intent(this, DingDanActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("price",this.courmap.get("price").toString().replace("\"",""));
                    bundle.putString("username",user.getUsername());
                    bundle.putString("kjname",this.courmap.get("kjurl").toString());
                    bundle.putString("fmpath",this.courmap.get("kjurl").toString());
                    bundle.putString("courid",this.courmap.get("kid").toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.detail_attention:
                if(!user.getUsername().equals(ActivityCollector.getInstance().getUser_2().getUsername())) {
                    // attenFlag picks unfollow or follow; the label and the flag change only when
                    // the server answers 200, so a failed call leaves both as they were.
                    if (attenFlag == true) {
                        attentionService.delAttention(ActivityCollector.getInstance().getUser_2().getUsername(), user.getUsername()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                if (response.isSuccessful()) {
                                    if (response.body().getCode() == 200) {
                                        btn_attention.setText("关注");
                                        attenFlag = false;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {

                            }
                        });
                    } else {
                        attentionService.insAttention(ActivityCollector.getInstance().getUser_2().getUsername(), user.getUsername()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                if (response.isSuccessful() && response.body().getCode() == 200) {
                                    btn_attention.setText("已关注");
                                    attenFlag = true;
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {

                            }
                        });
                    }
                }
                break;
            case R.id.detail_zan:
                if(!user.getUsername().equals(ActivityCollector.getInstance().getUser_2().getUsername())){
                    // Code 200 shows zan_end; any other code from a successful response shows
                    // zan_start_2, and a network failure shows a toast.
                    zanService.insZan(ActivityCollector.getInstance().getUser_2().getUsername(),courmap.get("kid").toString()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(!response.isSuccessful()) return;
                            if(response.body().getCode()==200){
                                im_zan.setImageResource(R.drawable.zan_end);
                            }
                            else {
                                im_zan.setImageResource(R.drawable.zan_start_2);
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(DetailActivity.this,"点赞失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.image_detail:
                // 课件预览页面
                // 判断是否为自己的商品，如果是自己的，则不用判断，下载对应课件进行预览即编辑
                if(user.getUsername().equals(ActivityCollector.getInstance().getUser_2().getUsername())){
                    // 下载文件
                    int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                    String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                    File localFile = new File(getFilesDir() + "/" +objectName);
                    // For the author the download, if needed, starts with downflag set to "true",
                    // and ShouPPTActivity opens at once without waiting for it; the viewer gets
                    // kjurl as filepath and fmurl as fmpath.
                    if(!localFile.exists()){
                        Intent intent=new Intent(this, DownloadFileService.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("filepath",courmap.get("kjurl").toString());
                        bundle.putString("fmpath",courmap.get("kjurl").toString());
                        bundle.putString("downflag","true");
                        intent.putExtras(bundle);
                        startService(intent);
                    }
                    Intent intent=new Intent(this, ShouPPTActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("filepath",courmap.get("kjurl").toString());
                    bundle.putString("fmpath",courmap.get("fmurl").toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                // 判断是否为自己购买的商品，如果是自己购买的，则下载对应课件进行预览
                else {
                    // 查询是否已购买
                    purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser_2().getUsername(),courmap.get("kid").toString()).
                            enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    // Buyers get the same download and viewer start, without
                                    // downflag; an unsuccessful response or a network failure
                                    // shows a toast saying purchase is required, and a successful
                                    // response with another code does nothing.
                                    if(response.isSuccessful()){
                                        if(response.body().getCode()==200){
                                            // 下载文件
                                            int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                                            int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                                            String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                                            File localFile = new File(getFilesDir() + "/" +objectName);
                                            if(!localFile.exists()){
                                                Intent intent=new Intent(DetailActivity.this, DownloadFileService.class);
                                                Bundle bundle=new Bundle();
                                                bundle.putString("filepath",courmap.get("kjurl").toString());
                                                bundle.putString("fmpath",courmap.get("kjurl").toString());
                                                intent.putExtras(bundle);
                                                startService(intent);
                                            }
                                            Intent intent=new Intent(DetailActivity.this, ShouPPTActivity.class);
                                            Bundle bundle=new Bundle();
                                            bundle.putString("filepath",courmap.get("kjurl").toString());
                                            bundle.putString("fmpath",courmap.get("fmurl").toString());
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                    else {
                                        Toast.makeText(DetailActivity.this,"购买后即可查看！",Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                    Toast.makeText(DetailActivity.this,"购买后即可查看！",Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                break;
        }
    }



    public void startDownloadFileService(){
        Intent intent=new Intent(this, DownloadFileService.class);
        Bundle bundle=new Bundle();
        bundle.putString("filepath",courmap.get("kjurl").toString());
        bundle.putString("fmpath",courmap.get("fmurl").toString());
        intent.putExtras(bundle);
        startService(intent);
    }
    //生成订单号
    public String getOrderNo(){
        java.util.Date currentTime = new java.util.Date();
        // The pattern yields a timestamp with dashes and colons; removing them leaves 14 digits in
        // yyyyMMddHHmmss order.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        String time = formatter.format(currentTime);
        time=time.replace("-","");
        time=time.replace(":","");
        time=time.trim();

        // Drops the first seven characters of the logged-in username, so an 11-character name
        // contributes its last four; a name shorter than seven characters makes substring throw.
        String username= ActivityCollector.getInstance().getUser_2().getUsername().substring(7);
        //六位随机数
        int random = (int) (Math.random() * 1000000);
        // Math.random times 1000000 gives 0 to 999999; values below 100000 get 100000 added, so 42
        // becomes 100042, which keeps the suffix at six digits between 100000 and 999999.
        if(random<100000){
            random+=100000;
        }
        // For an 11-character username the order number is 14 + 4 + 6 = 24 characters long.
        return time+username+random;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one both long-press handlers use, and flag picks the homework or
        // preview file; here the file is passed to SaveImage without the existence check the
        // long-press path makes.
        if (requestCode == 0) {
            // 请求权限通过后，调用图片保存方法
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 保存图片
                if(!flag){
                    int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                    String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                    File file = new File(getFilesDir() + "/image/" + objectName+"_zuoye");
                    SaveImage(file.getAbsolutePath());
                }
                else {
                    int startIndex = courmap.get("fmurl").toString().lastIndexOf("/");
                    int endIndex = courmap.get("fmurl").toString().lastIndexOf("_");
                    String objectName = courmap.get("fmurl").toString().substring(startIndex, endIndex);
                    File file = new File(getFilesDir() + "/image/" + objectName+"_yugao");
                    SaveImage(file.getAbsolutePath());
                }
            } else {
                Toast.makeText(this, "你拒绝了该权限，无法保存图片！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the file and writes it as a quality-90 JPEG into a new MediaStore image entry on a
     * background thread, with toasts posted through runOnUiThread. An undecodable file or a null
     * insert result ends in the catch block, which only prints the stack trace.
     */
    private void SaveImage(String url) {
        /* 在子线程中将Bitmap保存 */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bm = BitmapFactory.decodeFile(url);
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // uri 为已经插入到系统图库的uri
                    // 将图片压缩到流对象中
                    if (TextUtils.isEmpty(uri.toString())) {
                        // Toasts are shown on the UI thread, so this thread ends after the save.
                        runOnUiThread(() -> Toast.makeText(DetailActivity.this, "保存失败！", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    if (bm.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                        runOnUiThread(() -> Toast.makeText(DetailActivity.this, "保存成功！", Toast.LENGTH_SHORT).show());
                    }
                    else {
                        runOnUiThread(() -> Toast.makeText(DetailActivity.this, "保存失败！", Toast.LENGTH_SHORT).show());
                    }
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * After five seconds, sets the title to the part of kjurl between the last underscore and the
     * last dot, so "docs/12_Intro.pptx" shows "Intro".
     */
    private void setTitleDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 执行刷新操作
                tv_detil_title.setText(
                        courmap.get("kjurl").toString().substring(
                                courmap.get("kjurl").toString().lastIndexOf("_")+1,
                                courmap.get("kjurl").toString().lastIndexOf(".")
                        )
                );
            }
        }, 5000); // 延迟5秒后设置标题
    }
    private void onShareClick() {
        // Builds a web share card from the same title rule as setTitleDelayed, the explanation
        // currently on screen, and a page link that carries the course kid, then shares to the
        // WEIXIN platform with shareListener as the callback.
        String title = courmap.get("kjurl").toString().substring(
                courmap.get("kjurl").toString().lastIndexOf("_") + 1,
                courmap.get("kjurl").toString().lastIndexOf(".")
        );
        String description = tv_jianjie.getText().toString();
        String shareUrl = "https://share.example/yanmo/?page=detail&id="+courmap.get("kid").toString()+"&type=article";

        // 获取封面图
        Bitmap coverImage = getBitmapFromImageView(im_fengmian);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(title);
        web.setDescription(description);

        // 检查封面图是否存在
        if (coverImage != null) {
            // 压缩图片到32KB以下
            coverImage = compressBitmap(coverImage, 32);
            // The thumbnail comes from compressBitmap with a 32 KB limit; without a cover image,
            // the tubiao1 drawable is used instead.
            UMImage thumb = new UMImage(this, coverImage);
            web.setThumb(thumb);
        } else {
            // 使用默认图片
            UMImage defaultThumb = new UMImage(this, R.drawable.tubiao1);
            web.setThumb(defaultThumb);
        }

        new ShareAction(this)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .withMedia(web)
                .setCallback(shareListener)
                .share();
    }

    /**
     * Returns the bitmap a BitmapDrawable already holds, or draws any other drawable onto a new
     * ARGB_8888 bitmap of its intrinsic size; a null view, no drawable or a non-positive size
     * returns null.
     */
    private Bitmap getBitmapFromImageView(ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        android.graphics.drawable.Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
            return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Lowers JPEG quality in steps of 10 from 100 until the encoded size in whole KB is at most
     * maxSizeKB or quality reaches 10. Sizes are floored, so 33,000 bytes counts as 32 KB and
     * passes a 32 KB limit.
     */
    private Bitmap compressBitmap(Bitmap original, int maxSizeKB) {
        if (original == null) {
            return null;
        }
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        int quality = 100;
        original.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // 压缩到指定大小以下
        while (baos.toByteArray().length / 1024 > maxSizeKB && quality > 10) {
            baos.reset();
            quality -= 10;
            original.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        // 如果仍然比期望的大，再尝试缩小到一半
        if (baos.toByteArray().length / 1024 > maxSizeKB) {
            int width = original.getWidth() / 2;
            int height = original.getHeight() / 2;
            if (width > 0 && height > 0) {
                Bitmap resized = Bitmap.createScaledBitmap(original, width, height, true);
                return compressBitmap(resized, maxSizeKB);
            }
        }
        // Returns the unencoded original or resized bitmap, not a decoded JPEG: the quality search
        // only decides whether to halve, so the caller gets full-quality pixels at a size whose
        // encoding fits.
        return original;
    }
}
