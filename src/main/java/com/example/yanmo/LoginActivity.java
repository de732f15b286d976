/*
 * Signs a user in: the username and an MD5 hex digest of the password go to the user service, and
 * a 200 reply carrying data is turned into a User. saveUser then stores that user in
 * ActivityCollector, inserts a row into the local user table with a fresh random uuid, and appends
 * the same uuid as a line to Phoneid.txt in the app's files directory. Only after saving does it
 * open MainActivity and close itself; the forgot-password link opens WangjipwActivity.
 */
package com.example.yanmo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录界面：成功后保存用户，并把一行用户信息写入 user.db、把它的 uuid 追加到 Phoneid.txt，
 * 下次启动时 MainActivity 按这两处恢复登录。
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText login_et_username;
    private EditText login_et_password;
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        userService = ApiUtils.getUserService();
        login_et_username = findViewById(R.id.login_et_username);
        login_et_password = findViewById(R.id.login_et_password);
        Button login_btn = findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);
        TextView login_tv_wjpw = findViewById(R.id.login_tv_wjpw);
        login_tv_wjpw.setOnClickListener(this);
        TextView login_tv_cencel = findViewById(R.id.login_tv_cencel);
        login_tv_cencel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.login_tv_wjpw:
                //忘记密码
                startActivity(new Intent(this, WangjipwActivity.class));
                break;
            case R.id.login_tv_cencel:
                finish();
                break;
        }
    }

    public void login() {
        // The username is trimmed but the password is not, so spaces typed in a password are
        // hashed as part of it, while a username of only spaces is rejected as empty.
        String username = login_et_username.getText().toString().trim();
        String password = login_et_password.getText().toString();
        if (username.equals("") || password.equals("")) {
            Toast.makeText(this, "账号或密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        //与 ChangepwActivity 相同的 MD5 加密
        String passwd;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(password.getBytes());
            // Signum 1 reads the 16 digest bytes as a non-negative number, and toString(16) gives
            // lowercase hex without leading zeros; this exact string must match what the server
            // stored.
            BigInteger bigInteger = new BigInteger(1, md5.digest());
            passwd = bigInteger.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            passwd = password;
        }
        // Retrofit delivers these callbacks on the main thread, so they can show toasts and start
        // activities directly.
        userService.login(username, passwd).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body() != null
                        && response.body().getCode() == 200 && response.body().getData() != null) {
                    Gson gson = new Gson();
                    // Round-trips the untyped reply data through JSON so Gson can bind its fields
                    // onto User.
                    User user = gson.fromJson(gson.toJson(response.body().getData()), User.class);
                    saveUser(user);
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // CLEAR_TOP removes any activities stacked above an existing MainActivity in
                    // the task, so the user lands on the main screen without the screens that were
                    // above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 保存登录用户：列的顺序与 MainActivity 读取时一致（username,name,uuid,url,jianjie）
     */
    public void saveUser(User user) {
        ActivityCollector.getInstance().setUser(user);
        // A new uuid is made for every login, so each sign-in adds a new row and a new line;
        // nothing here removes earlier ones.
        String uuid = UUID.randomUUID().toString();
        DBHelper dbHelper = new DBHelper(this, "user.db", null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbHelper.exitDataBase(db);
        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("name", user.getName());
        values.put("uuid", uuid);
        values.put("url", user.getUrl());
        values.put("jianjie", user.getJianjie());
        db.insert("user", null, values);
        db.close();
        //MainActivity 按行读取 uuid
        try (FileWriter writer = new FileWriter(new File(getFilesDir() + "/Phoneid.txt"), true)) {
            writer.write(uuid + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
