/*
 * Drives the "Mine" tab from the user held in ActivityCollector: with no user it hides the name
 * and account texts and shows a login button, otherwise it fills both texts and hides the button.
 * The view is refreshed both in onResume and when the tab is shown again, so returning from login
 * or switching tabs shows the current state.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;

/**
 * “我的”标签：显示登录用户的昵称和账号，未登录时显示登录按钮；设置入口打开 SettingActivity。
 */
public class MyFragment extends Fragment implements View.OnClickListener {
    private TextView my_tv_name;
    private TextView my_tv_username;
    private Button my_btn_login;

    public MyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        my_tv_name = view.findViewById(R.id.my_tv_name);
        my_tv_username = view.findViewById(R.id.my_tv_username);
        my_btn_login = view.findViewById(R.id.my_btn_login);
        my_btn_login.setOnClickListener(this);
        TextView my_tv_setting = view.findViewById(R.id.my_tv_setting);
        my_tv_setting.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    /**
     * Fragments switched with hide and show do not get onResume, so this callback is what
     * refreshes the tab when it becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showUser();
        }
    }

    //根据登录状态刷新界面
    public void showUser() {
        // Guards against a call that arrives before onCreateView has bound the views, while these
        // fields are still null.
        if (my_tv_name == null) {
            return;
        }
        User user = ActivityCollector.getInstance().getUser_2();
        if (user == null) {
            // GONE takes the texts out of the layout instead of leaving blank space.
            my_tv_name.setVisibility(View.GONE);
            my_tv_username.setVisibility(View.GONE);
            my_btn_login.setVisibility(View.VISIBLE);
        } else {
            my_tv_name.setText(user.getName());
            my_tv_username.setText(user.getUsername());
            my_tv_name.setVisibility(View.VISIBLE);
            my_tv_username.setVisibility(View.VISIBLE);
            my_btn_login.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_btn_login:
                // After a successful login the fragment resumes, and onResume redraws it with the
                // new user.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.my_tv_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
        }
    }
}
