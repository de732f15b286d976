/*
 * Loads the raw text resource ysbh into a text view and shows it inside a scroll view; the back
 * link finishes the activity.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class YSBHActivity extends AppCompatActivity {
    private TextView tv_cencel;
    private ScrollView scrollView;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ysbh);
        getSupportActionBar().hide();
        scrollView=findViewById(R.id.ysbh_scroll);
        textView=findViewById(R.id.ysbh_tv);
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //销毁当前活动
                finish();
            }
        });

        try {
            // 获取原始资源ID
            int textResourceId = R.raw.ysbh;
            InputStream inputStream = getResources().openRawResource(textResourceId);

            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and nothing is appended between lines, so the
                // lines run together, e.g. "a" and "b" become "ab".
                stringBuilder.append(line);
            }
            reader.close();

            // 在这里使用获取到的字符串
            textView.setText(stringBuilder.toString());
        } catch (IOException e) {
            // On a read error the text view keeps whatever the layout gave it.
            e.printStackTrace();
        }
    }
}
