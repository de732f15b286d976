/*
 * Hosts the main screen: five tab labels switch which of five lazily created fragments is visible
 * in the fl_core container, and MainFragment is added at start. On creation it also shows a
 * privacy dialog until the user agrees, looks up each line of Phoneid.txt in the uuid column of
 * the local user table and hands the first match to ActivityCollector, and writes a version row
 * into apk.db. At the same time it asynchronously lists the objects under apkfile/ in an OSS
 * bucket and derives the highest version number from their names. Back on the UI thread,
 * checkUpdata then decides whether to offer the download dialog, whose download button passes the
 * derived name to HaokeDownFileService.
 */
package com.example.yanmo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.HaokeDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.ApkDbHelper;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.OssClient;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the click listener of every tab label, so all tab switching goes through
 * onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private Fragment mainFragment ;//主页的碎片视图
    private Fragment  haoKeFragment;
    private Fragment  myFragment;//我的碎片视图
    private Fragment  jiaFragment;
    private Fragment  yiGouFragment;
    private TextView tv_shouye;
    private TextView tv_haoke;
    private TextView tv_jia;
    private TextView tv_yigou;
    private TextView tv_my;
    private FragmentManager fragmentManager;
    /**
     * Reused on each tab click: onClick begins a fresh transaction here and commits it at the end
     * of the same call.
     */
    private FragmentTransaction fragmentTransaction;
    private DBHelper dbHelper;
    /**
     * Holds the privacy dialog built in showPrivacy so that onClickAgree can dismiss it later.
     */
    private Dialog dialog;
    private AlertDialog alertDialog;
    private FrameLayout fl_main;
    private LinkedTreeMap<String,Object> linkedTreeMap;
    private YuerService yuerService;
    private OSS oss;
    private ApkDbHelper apkDbHelper;
    /**
     * Set by the OSS listing callback to the highest version with a dot after every digit (for
     * example "1.0.2."). It is empty until that callback runs.
     */
    String apkname = "";
    /**
     * Holds the full object key of the last listed object whose name contains a dot.
     */
    String apktruename = "";
    private final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); //隐藏掉整个ActionBar

        setContentView(R.layout.activity_main);
        ActivityCollector.getInstance().addActivity(this);
        // Runs before the databases and the OSS client are created, so the privacy dialog can
        // appear while the rest of onCreate continues underneath it.
        PravicyCheck();
        dbHelper = new DBHelper(MainActivity.this,"user.db",null,1);
        oss = OssClient.getOssClient(MainActivity.this);
        // apk.db receives another apkversion row with version "1.0.0" each time onCreate runs.
        // checkUpdata later queries this table by the version column.
        apkDbHelper = new ApkDbHelper(MainActivity.this, "apk.db", null, 1);
        SQLiteDatabase db = apkDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("version", "1.0.0");
        db.insert("apkversion", null, values);

        // Built once and reused: the positive button downloads whatever apkname holds when it is
        // pressed, and the negative button only hides the dialog.
        alertDialog = new AlertDialog.Builder(this).setMessage("发现新版本，点击下载").setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downApkFile(apkname);
            }
        }).setNegativeButton("稍后下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.hide();
            }
        }).create();
        // Starts the asynchronous listing now, so its result arrives after onCreate has returned;
        // the outcome is delivered through checkUpdata rather than through the return value
        // ignored here.
        selVersionFile();
        // A user is only looked up when both the Phoneid.txt file and the user.db database already
        // exist. Each line of the file is treated as one uuid.
        File file = new File(getFilesDir() + "/Phoneid.txt");
        File file1 = getDatabasePath("user.db");
        if(file.exists()&&file1.exists()){
            try(BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))){
                String line;
                while((line = reader.readLine()) != null){
                    // A readable database is opened and passed to exitDataBase, then opened again
                    // before the query runs.
                    SQLiteDatabase sqLiteDatabase= dbHelper.getReadableDatabase();
                    dbHelper.exitDataBase(sqLiteDatabase);
                    SQLiteDatabase sqLiteDatabase1= dbHelper.getReadableDatabase();
                    // Rows whose uuid equals the current line. A line with no match leaves the
                    // current user unchanged.
                    Cursor cursor = sqLiteDatabase1.query("user",null,"uuid=?",new String[]{line},null,null,null);
                    ArrayList<Map<String,String>> list = new ArrayList<>();
                    if (cursor.getCount() == 0){

                    } else{
                        /* 循环遍历数据 */
                        while (cursor.moveToNext()){
                            Map<String ,String > map = new HashMap<>();
                            /* 取出用户信息放入map中 */
                            map.put("username",cursor.getString(1));
                            map.put("name",cursor.getString(2));
                            map.put("uuid",cursor.getString(3));
                            map.put("url",cursor.getString(4));
                            map.put("jianjie",cursor.getString(5));
                            /* 将map放入list中 */
                            list.add(map);
                        }
                        // Only the first matching row is used. Its id, uuid and remaining fields
                        // are passed as null, and if several lines match, the last line's user is
                        // the one left in ActivityCollector.
                        User user1 = new User(null,list.get(0).get("username"),null,list.get(0).get("name"),list.get(0).get("url"),list.get(0).get("jianjie"),null);
                        Log.d(TAG,user1.getUsername() + "登录");
                        ActivityCollector.getInstance().setUser(user1);
                    }
                }

            } catch(FileNotFoundException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
        // Everything from here on runs whether or not a user was found.
        yuerService = ApiUtils.getYuerService();
        //控件初始化
        bindview();
        //实例化fragment
        mainFragment = new MainFragment();
        //得到fragment的管理者
        fragmentManager = getSupportFragmentManager();
        //开启事务--得到事务
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the home fragment is added at start. The other four are created the first time
        // their tab is clicked.
        fragmentTransaction.add(R.id.fl_core, mainFragment);
        fragmentTransaction.show(mainFragment);
        fragmentTransaction.commit();
    }
    /**
     * Reads the AGREE flag from the "file" preferences. It defaults to false, so the dialog
     * appears on every launch until onClickAgree stores true.
     */
    public void PravicyCheck()
    {
        SharedPreferences sp = getSharedPreferences("file", Context.MODE_PRIVATE);
        Boolean isAgree = sp.getBoolean("AGREE", false);
        if (!isAgree ) {
            //隐私政策授权提示
            showPrivacy("ysbh.txt");
        }
    }
    /**
     * Dismisses the dialog and persists the agreement with apply(), which writes asynchronously,
     * so the flag survives later launches.
     */
    public void onClickAgree(View v)
    {
        dialog.dismiss();
        //把用户同意的标志记录下来
        SharedPreferences sp = getSharedPreferences("file",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("AGREE", true).apply();
    }
    public void onClickDisagree(View v)
    {
        // Ends the whole process instead of finishing only this activity, because the privacy
        // dialog cannot be cancelled.
        System.exit(0);
    }
    /**
     * Builds a non-cancellable dialog whose body is a WebView that loads ApiUtils.BASE_URL.
     */
    public void showPrivacy(String name) {
        String content = initAssets(name);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_privace_show, null);
        TextView tv_title = contentView.findViewById(R.id.tv_title);
        tv_title.setText("隐私政策授权提示");
        WebView tv_content = (WebView) contentView.findViewById(R.id.tv_content);
        tv_content.loadUrl(ApiUtils.BASE_URL);
        // Returning true after loading the URL into the same view keeps every tapped link inside
        // the dialog instead of handing it to another app.
        tv_content.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        // 创建Dialog对象
        dialog = new AlertDialog.Builder(this).setView(contentView).show();
        // 获取手机屏幕的宽、高
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen size sets the dialog size: on a 1080×2340 display the width becomes 1080*4/5
        // = 864 and the height 2340*1/2 = 1170 pixels. Integer division truncates any remainder.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 获取对话框当前的参数值
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 新的宽度为屏幕宽度的4/5
        params.width = metrics.widthPixels  * 4/5;
        // 新的高度为屏幕高度的一半
        params.height   = metrics.heightPixels   *1/2;
        //屏蔽物理退后键
        dialog.setCancelable(false);
        // 设置对话框的大小
        dialog.getWindow().setAttributes(params);
        // The transparent window background lets the inflated layout's own background show as the
        // dialog's visible shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * 使用getAssets()来读取asset文件夹下的文件
     */
    public String initAssets(String name) {
        // Returns null when the asset cannot be opened, because json keeps its initial value after
        // the IOException is caught.
        String json = null;
        try {
            InputStream is = getAssets().open(name);
            json = getString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * 输入流转字符串
     *
     * @param inputStream 输入流
     * @return 字符串
     */
    public static String getString(InputStream inputStream) {
        // If the UTF-8 reader cannot be created, inputStreamReader stays null and is still handed
        // to BufferedReader.
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            // Lines are rejoined with "\n" after each one, so any non-empty result ends in a
            // newline and "\r\n" endings come out as "\n". An empty stream yields "".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Anything read before an IOException is still returned.
        return sb.toString();
    }

    /**
     * This lifecycle method and the next three add nothing beyond the superclass call.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }


    /**
     * Must run after setContentView, because findViewById searches the layout that call set.
     */
    public void bindview(){
        //得到各个标签控件
        tv_my = (TextView) findViewById(R.id.txt_my);
        tv_my.setOnClickListener(this);
        tv_shouye = (TextView) findViewById(R.id.txt_main);
        tv_shouye.setOnClickListener(this);
        tv_haoke = (TextView) findViewById(R.id.txt_haoke);
        tv_haoke.setOnClickListener(this);
        tv_yigou = (TextView) findViewById(R.id.txt_yigou);
        tv_yigou.setOnClickListener(this);
        tv_jia = (TextView) findViewById(R.id.txt_jia);
        tv_jia.setOnClickListener(this);
        fl_main = findViewById(R.id.fl_core);

    }
    /**
     * Clears the selected state on all five tab labels.
     */
    private void  setSelected(){
        tv_shouye.setSelected(false);
        tv_haoke.setSelected(false);
        tv_jia.setSelected(false);
        tv_yigou.setSelected(false);
        tv_my.setSelected(false);
    }
    /**
     * 对fragment进行判空现容器中将所有的碎片都隐藏起来
     */
    private void hideAllFragme(FragmentTransaction fragmentTransaction) {
        // The null checks are needed because four of the five fragments exist only after their tab
        // has been clicked once.
        if (mainFragment!= null) {
            /**将旧的fragment隐藏*/
            fragmentTransaction.hide(mainFragment);
        }
        if (haoKeFragment != null) {
            /**将旧的fragment隐藏*/
            fragmentTransaction.hide(haoKeFragment);
        }
        if (jiaFragment!= null) {
            /**将旧的fragment隐藏*/
            fragmentTransaction.hide(jiaFragment);
        }
        if (yiGouFragment!= null) {
            /**将旧的fragment隐藏*/
            fragmentTransaction.hide(yiGouFragment);
        }
        if (myFragment!= null) {
            /**将旧的fragment隐藏*/
            fragmentTransaction.hide(myFragment);
        }
    }//OnclickListener()中利用一个视图id进行选择点击效果并展示相对的内容布局

    @Override
    public void onClick(View v) {
        //开启事务--得到事务
        fragmentTransaction = fragmentManager.beginTransaction();

        // Each tab case hides every fragment, restyles the labels and then either adds the tab's
        // fragment or shows it again. The single commit after the switch applies all of these
        // steps together.
        switch (v.getId()) {
            // 当点击了我的
            case R.id.txt_my:
                //为了每次点击，都会想覆盖本来显示，采用一次性隐藏所有的fragmet
                hideAllFragme(fragmentTransaction);

                // The chosen tab is enlarged to 20 with its "2" drawable, and the others drop to
                // 16 with their "1" drawable. The jia label only swaps its drawable and keeps its
                // text size.
                tv_my.setTextSize(20);
                tv_my.setBackgroundResource(R.drawable.my2);
                tv_haoke.setTextSize(16);
                tv_haoke.setBackgroundResource(R.drawable.haoke1);
                tv_shouye.setTextSize(16);
                tv_shouye.setBackgroundResource(R.drawable.shouye1);
                tv_yigou.setTextSize(16);
                tv_yigou.setBackgroundResource(R.drawable.yigou1);
                tv_jia.setBackgroundResource(R.drawable.jia);
                // The fragment is created lazily and kept in its field, so later clicks reuse the
                // same instance and its state.
                if (myFragment == null) {
                    myFragment = new MyFragment();
                    fragmentTransaction.add(R.id.fl_core, myFragment).show(myFragment);

                } else {
                    // hideAllFragme has already hidden it in this transaction, so showing it again
                    // is what makes it the visible one.
                    fragmentTransaction.hide(myFragment).show(myFragment);



                }
                break;
            // 当点击了首页
            case R.id.txt_main:
                hideAllFragme(fragmentTransaction);
                tv_my.setTextSize(16);
                tv_my.setBackgroundResource(R.drawable.my1);
                tv_haoke.setTextSize(16);
                tv_haoke.setBackgroundResource(R.drawable.haoke1);
                tv_shouye.setTextSize(20);
                tv_yigou.setTextSize(16);
                tv_yigou.setBackgroundResource(R.drawable.yigou1);
                tv_shouye.setBackgroundResource(R.drawable.shouye2);
                tv_jia.setBackgroundResource(R.drawable.jia);
                if (mainFragment == null) {
                    /**如果fragment为空，就创建它*/
                    mainFragment = new MainFragment();
                    /**获得添加一个新的fragment*/
                    fragmentTransaction.add(R.id.fl_core, mainFragment).show(mainFragment);
                } else {
                    /**显示已有的fragment*/
                    fragmentTransaction.hide(mainFragment).show(mainFragment);


                }
                break;
            case R.id.txt_haoke:
                hideAllFragme(fragmentTransaction);
                tv_my.setTextSize(16);
                tv_my.setBackgroundResource(R.drawable.my1);
                tv_haoke.setTextSize(20);
                tv_haoke.setBackgroundResource(R.drawable.haoke2);
                tv_shouye.setTextSize(16);
                tv_shouye.setBackgroundResource(R.drawable.shouye1);
                tv_yigou.setTextSize(16);
                tv_yigou.setBackgroundResource(R.drawable.yigou1);
                tv_jia.setBackgroundResource(R.drawable.jia);
                if (haoKeFragment == null) {
                    /**如果fragment为空，就创建它*/
                    haoKeFragment = new HaoKeFragment();
                    /**获得添加一个新的fragment*/
                    fragmentTransaction.add(R.id.fl_core, haoKeFragment).show(haoKeFragment);
                } else {
                    /**显示已有的fragment*/
                    fragmentTransaction.hide(haoKeFragment).show(haoKeFragment);


                }
                break;
            case R.id.txt_yigou:
                hideAllFragme(fragmentTransaction);
                tv_my.setTextSize(16);
                tv_my.setBackgroundResource(R.drawable.my1);
                tv_haoke.setTextSize(16);
                tv_haoke.setBackgroundResource(R.drawable.haoke1);
                tv_shouye.setTextSize(16);
                tv_shouye.setBackgroundResource(R.drawable.shouye1);
                tv_yigou.setTextSize(20);
                tv_yigou.setBackgroundResource(R.drawable.yogou2);
                tv_jia.setBackgroundResource(R.drawable.jia);
                if (yiGouFragment == null) {
                    /**如果fragment为空，就创建它*/
                    yiGouFragment = new YiGouFragment();
                    /**获得添加一个新的fragment*/
                    fragmentTransaction.add(R.id.fl_core, yiGouFragment).show(yiGouFragment);
                } else {
                    /**显示已有的fragment*/
                    fragmentTransaction.hide(yiGouFragment).show(yiGouFragment);

                }
                break;
            case R.id.txt_jia:
                // The jia tab resets the other labels' drawables but does not change any text
                // sizes.
                tv_jia.setBackgroundResource(R.drawable.jia2);
                tv_shouye.setBackgroundResource(R.drawable.shouye1);
                tv_haoke.setBackgroundResource(R.drawable.haoke1);
                tv_yigou.setBackgroundResource(R.drawable.yigou1);
                tv_my.setBackgroundResource(R.drawable.my1);
                hideAllFragme(fragmentTransaction);
                if (jiaFragment == null) {
                    /**如果fragment为空，就创建它*/
                    jiaFragment = new JiaFragment();
                    /**获得添加一个新的fragment*/
                    fragmentTransaction.add(R.id.fl_core, jiaFragment).show(jiaFragment);
                } else {
                    /**显示已有的fragment*/
                    fragmentTransaction.hide(jiaFragment).show(jiaFragment);
                }

                    break;


                // Any other clicked view hides every fragment and shows none.
                default:
                    hideAllFragme(fragmentTransaction);
                    break;
        }
            /**事务提交*/
            fragmentTransaction.commit();
        }


    /**
     * Called on the UI thread from the listing callback with the derived version string, for
     * example "1.0.2". It does nothing if the apk file for that name is already in apkfile under
     * the files directory.
     */
    public void checkUpdata(String truename) {
        File file1 = new File(getFilesDir() + "/apkfile/" + truename + ".apk");
        if (!file1.exists()) {
            SQLiteDatabase sqLiteDatabase = apkDbHelper.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.query("apkversion", null, "version=?", new String[]{truename}, null, null, null);
            // The download dialog appears when no apkversion row stores exactly this version
            // string. A null truename shows nothing.
            if (cursor.getCount() == 0) {
                if (truename != null)
                    alertDialog.show();
            } else {
                // When a row matches and the result has a single column, the stored value has its
                // part after the last dot removed and its dots stripped before it is parsed as a
                // number. For example, "1.0.0" becomes "1.0" and then 10.
                if (cursor.getColumnCount() == 1) {
                    String preversion=cursor.getString(1);
                    String version=preversion.substring(0,preversion.lastIndexOf("."));
                    String versionone=version.replace(".","");
                    Integer myversion=Integer.parseInt(versionone);
                    Integer apkversion=Integer.parseInt(truename);
                        if (apkversion>myversion)
                            alertDialog.show();

                }
            }
        }
    }
    /**
     * Passes the name to HaokeDownFileService under the "apkname" extra and starts it. The service
     * does the actual download.
     */
    public void downApkFile(String apkname) {
        Intent intent = new Intent(this, HaokeDownFileService.class);
        Bundle b = new Bundle();
        // The value comes from apkname and therefore carries a dot after every digit, for example
        // "1.0.2.".
        b.putString("apkname", apkname);         // 想传递的参数名
        intent.putExtras(b);
        startService(intent);
    }
    /**
     * Returns apkname as it stands at call time. The value found by the listing is stored in
     * apkname later, by the callback.
     */
    public String selVersionFile(){
        // 查询给定前缀的Objects。
        String bucketname="meiyi-ym";
        // Lists the objects in bucket meiyi-ym whose keys begin with apkfile/.
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketname);
        listObjectsRequest.setPrefix("apkfile/");
        // 获取该存储空间下指定前缀的object列表。
        ArrayList <String>list = new ArrayList<>();
        // The callback runs off the main thread, which is why the result is passed to checkUpdata
        // through runOnUiThread.
        oss.asyncListObjects(listObjectsRequest,new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                // 遍历所有的Objects。
                for (OSSObjectSummary object : result.getObjectSummaries()) {
                    Log.i("AboutActivity", object.getKey()+"+++++++++++"+object.getStorageClass());
                    // Removing the prefix leaves the file name. For example, "apkfile/1.0.2.apk"
                    // becomes "1.0.2.apk".
                    String name =object.getKey().replace("apkfile/", "");
                    if (!name.contains(".")) continue; // the folder marker "apkfile/" names no version
                    // Overwritten for each versioned object, so it ends up holding the last key in
                    // listing order, not the key of the highest version.
                    apktruename =object.getKey();
                    // Drops the extension and then every dot: "1.0.2.apk" gives "1.0.2" and then
                    // "102".
                    String version=name.substring(0,name.lastIndexOf("."));
                    String truename = version.replace(".","");
                    list.add(truename);


                }
                // Starts at 0, so an empty list leaves maxVersion at 0. Duplicate names do not
                // matter because only the largest value is kept.
                int maxVersion=0;
                for(int i=0;i<list.size();i++){
                    if (Integer.parseInt(list.get(i))>maxVersion){
                        maxVersion=Integer.parseInt(list.get(i));
                    }

                }
                // Puts a dot after each digit: 102 becomes "1.0.2.", and 0 becomes "0.".
                String newversion="";
                String maxVersionText="" + maxVersion;
                for(int y=0;y<maxVersionText.length();y++){

                    String digit = maxVersionText.substring(y,y+1);
                    newversion=newversion+digit+".";

                }
                // The trailing dot stays in apkname, which is used for the download. Dropping the
                // last character yields the "1.0.2" form passed to checkUpdata.
                apkname = newversion;
                String truename = newversion.substring(0, newversion.length() - 1);
                // Posted to the UI thread so that checkUpdata can read the database and show the
                // dialog there.
                runOnUiThread(() -> checkUpdata(truename));
            }
            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                // A client or a service failure is only logged. apkname stays unchanged and no
                // update dialog is shown.
                if (clientException != null) {
                    clientException.printStackTrace();
                    // Request exception.

                }

                if (serviceException != null) {
                    // Service exception.
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
        // Usually still the empty string from the field initializer, because the asynchronous
        // listing has not finished when this line runs.
        return apkname;
    }



}
