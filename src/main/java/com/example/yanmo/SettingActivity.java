/*
 * Settings screen that sends taps on its icons to other screens, mostly only when
 * ActivityCollector.getInstance().getUser_2() returns a user. Two paths end a session. The exit
 * button deletes Phoneid.txt and the user's row in the user table of user.db, clears the user and
 * opens LoginActivity. The cancellation dialog first asks the server, through
 * userService.changepw, to set the password to a random UUID, and does the same local cleanup only
 * when the server answers with code 200. The account-settings icon asks yuerService.selYEPW
 * whether a payment password exists and opens PassWordActivity or offers SetPaypwActivity.
 */
package com.example.yanmo;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.Result;

import java.io.File;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView im_1;
    ImageView im_2;
    ImageView im_3;
    ImageView im_4;
    ImageView im_5;
    ImageView im_6;
    ImageView setting_7;
    ImageView setting_income;
    ImageView setting_zl;
    ImageView setting_zh;
    TextView tv_cencel;
    Button exit_btn;
    /**
     * Created anew each time local login data is removed and closed right after the delete.
     */
    private DBHelper dbHelper;
    /**
     * Built once in onCreate and shown by the sixth icon only when a user is present.
     */
    private AlertDialog alertDialog2;
    private UserService userService;
    private YuerService yuerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注销
        userService = ApiUtils.getUserService();
        // The dialog needs only the activity context, not the layout, so it can be built before
        // setContentView.
        alertDialog2 = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("是否确定注销账号？")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //修改云端的用户密码，然后执行下面的操作
                        userService.changepw(ActivityCollector.getInstance().getUser_2().getUsername(), UUID.randomUUID().toString()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                // Local data is removed only after a 2xx response whose body code
                                // is 200. Other codes and network failures show a toast and keep
                                // everything; a non-2xx response does nothing at all.
                                if (response.isSuccessful()){
                                    if (response.body().getCode()==200){
                                        //本地保存的登录信息也要删除
                                        new File(getFilesDir() + "/Phoneid.txt").delete();
                                        // The row to delete is matched by the current username,
                                        // which must be read before setUser(null) clears the user
                                        // a few lines below.
                                        dbHelper = new DBHelper(SettingActivity.this, "user.db", null, 1);
                                        dbHelper.getReadableDatabase().delete("user", "username=?", new String[]{ActivityCollector.getInstance().getUser_2().getUsername()});
                                        dbHelper.close();
                                        ActivityCollector.getInstance().setUser(null);
                                        Toast.makeText(SettingActivity.this,"注销成功",Toast.LENGTH_SHORT).show();
                                        Intent intent=new Intent(SettingActivity.this,LoginActivity.class);
                                        // Unlike the exit button, this path opens the login screen
                                        // without finishing this activity.
                                        startActivity(intent);
                                    }else {
                                        Toast.makeText(SettingActivity.this,"注销失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Toast.makeText(SettingActivity.this,"注销失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog2.dismiss();
                    }
                }).create();
        setContentView(R.layout.activity_setting);
        getSupportActionBar().hide();
        im_1 = (ImageView) findViewById(R.id.setting_1);
        im_1.setOnClickListener(this);
        im_2 = (ImageView) findViewById(R.id.setting_2);
        im_2.setOnClickListener(this);
        im_3 = (ImageView) findViewById(R.id.setting_3);
        im_3.setOnClickListener(this);
        im_4 = (ImageView) findViewById(R.id.setting_4);
        im_4.setOnClickListener(this);
        im_5 = (ImageView) findViewById(R.id.setting_5);
        im_5.setOnClickListener(this);
        im_6 = (ImageView) findViewById(R.id.setting_6);
        im_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user the tap does nothing, so the cancellation request never
                // runs without a username.
                if (ActivityCollector.getInstance().getUser_2() != null) {
                    alertDialog2.show();
                }
            }
        });
        setting_7 = (ImageView) findViewById(R.id.setting_7);
        setting_7.setOnClickListener(this);
        setting_income = (ImageView) findViewById(R.id.setting_income);
        setting_income.setOnClickListener(this);
        setting_zl = (ImageView) findViewById(R.id.setting_zl);
        setting_zl.setOnClickListener(this);
        setting_zh = (ImageView) findViewById(R.id.setting_zh);
        setting_zh.setOnClickListener(this);
        exit_btn = (Button) findViewById(R.id.exit_btn_setting);
        exit_btn.setOnClickListener(this);
        tv_cencel = (TextView) findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Used only by the account-settings tap in onClick, which cannot run before onCreate
        // returns.
        yuerService=ApiUtils.getYuerService();
    }

    @Override
    public void onClick(View v) {
        // Handles the views registered with this listener. setting_6 and tv_cencel have their own
        // listeners and never reach this switch.
        switch (v.getId()) {
            case R.id.exit_btn_setting:
                // Exit with a user: local login data is removed first, and the username is read
                // before the user is cleared.
                if (ActivityCollector.getInstance().getUser_2() != null) {
                    File phoneIdFile = new File(getFilesDir() + "/Phoneid.txt");
                    if (phoneIdFile.exists()) {
                        phoneIdFile.delete();
                    }
                    //本地数据库里面的用户数据也要删除
                    dbHelper = new DBHelper(this, "user.db", null, 1);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // Deletes only the row whose username matches; rows of other saved users
                    // remain.
                    db.delete("user", "username=?", new String[]{ActivityCollector.getInstance().getUser_2().getUsername()});
                    dbHelper.close();
                    ActivityCollector.getInstance().setUser(null);
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // With no user there is nothing to clear, so the tap only opens the login
                    // screen.
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                // Both branches finish this activity after starting LoginActivity.
                finish();
                break;
            case R.id.setting_1:
                if (ActivityCollector.getInstance().getUser_2() != null) {
                    //余额界面
                    Intent intent = new Intent(this, MoneyActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.setting_2:
                //银行卡界面
                if (ActivityCollector.getInstance().getUser_2() != null) {
                    Intent intent = new Intent(this, CardActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.setting_3:
                if (ActivityCollector.getInstance().getUser_2() != null) {
                    //线下签到界面
                    Intent intent = new Intent(this, XXQDActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.setting_4:
                if (ActivityCollector.getInstance().getUser_2() != null) {
                    Intent intent = new Intent(this, YSBHActivity.class);
                    startActivity(intent);
                }
                break;
            // The about screen is the only destination here that opens without a user check.
            case R.id.setting_5:
                //关于我们界面
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_7:
                showCopyableAlertDialog();
                break;
            case R.id.setting_income:
                //收入详情
                if (ActivityCollector.getInstance().getUser_2() != null){
                    Intent intent1 = new Intent(this, IncomeDetailActivity.class);
                    startActivity(intent1);
                }

                break;
            case R.id.setting_zh:
                //账户设置
                if (ActivityCollector.getInstance().getUser_2() != null){
                    //查询余额密码的请求
                    yuerService.selYEPW(ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            // A 2xx response with code 200 means a payment password already
                            // exists. Any other code offers to open SetPaypwActivity, and a
                            // non-2xx response does nothing.
                            if (response.isSuccessful()){
                                if (response.body().getCode()==200){//已设置余额密码
                                    Intent intent1 = new Intent(SettingActivity.this, PassWordActivity.class);
                                    startActivity(intent1);
                                }else {
                                    //弹出提示框，确定跳转到设置界面
                                    new AlertDialog.Builder(SettingActivity.this)
                                            .setMessage("请前往设置支付密码")
                                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent1 = new Intent(SettingActivity.this, SetPaypwActivity.class);
                                                    startActivity(intent1);
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            // Only a transport failure shows this toast. A rejected request is
                            // handled in onResponse.
                            Toast.makeText(SettingActivity.this,"服务错误请重试",Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                break;
            case R.id.setting_zl:
                //个人资料
                if (ActivityCollector.getInstance().getUser_2() != null){
                    Intent intent2 = new Intent(this, ZLActivity.class);
                    startActivity(intent2);
                }
                break;
        }
    }

    /**
     * Inflates dialog_custom_layout and puts a fixed download address in its message view, so the
     * text comes from that layout's view. No buttons are added, so the dialog closes only through
     * back or an outside tap, which AlertDialog allows by default.
     */
    private void showCopyableAlertDialog() {
        // 加载自定义布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_layout, null);
        TextView messageTextView = dialogView.findViewById(R.id.dialog_message);
        messageTextView.setText("http://downloads.example:8080/file/downexe");

        // 构建AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
