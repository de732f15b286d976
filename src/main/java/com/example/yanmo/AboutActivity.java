/*
 * Shows the app's label and version name, both read from the package manager when the screen is
 * created, with a back text that simply finishes the screen.
 */
package com.example.yanmo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.utils.ActivityCollector;

/**
 * 关于我们：应用名称和版本号
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        TextView about_tv_cencel = findViewById(R.id.about_tv_cencel);
        about_tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView about_tv_name = findViewById(R.id.about_tv_name);
        // Takes the application label from the manifest through the package manager, so renaming
        // the app changes this text without any code edit.
        about_tv_name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        // Stays null if the package lookup throws, and the label below then shows the
        // unknown-version text instead of the word null.
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView about_tv_version = findViewById(R.id.about_tv_version);
        about_tv_version.setText(version == null ? "版本号：未知" : "版本号：" + version);
    }
}
