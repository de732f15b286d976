/*
 * Fills the profile screen from the user held in ActivityCollector, showing the account, nickname
 * and introduction, with a back text that finishes it.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;

/**
 * 个人资料：登录用户的账号、昵称和简介（SettingActivity 只在已登录时打开，不带参数）
 */
public class ZLActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zl);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        TextView zl_tv_cencel = findViewById(R.id.zl_tv_cencel);
        zl_tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Used without a null check, so a logged-in user must be set before this screen opens.
        User user = ActivityCollector.getInstance().getUser_2();
        TextView zl_tv_username = findViewById(R.id.zl_tv_username);
        TextView zl_tv_name = findViewById(R.id.zl_tv_name);
        TextView zl_tv_jianjie = findViewById(R.id.zl_tv_jianjie);
        zl_tv_username.setText(user.getUsername());
        zl_tv_name.setText(user.getName());
        String jianjie = user.getJianjie();
        // Both null and an empty string show the placeholder, so a blank profile never renders as
        // an empty field or the word null.
        zl_tv_jianjie.setText(jianjie == null || jianjie.equals("") ? "暂无简介" : jianjie);
    }
}
