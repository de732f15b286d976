/*
 * Validates the input locally, then nests the save request inside the success branch of the check
 * request, so the second call is made only after the server accepts the old password. A non-200
 * check reply, whatever its cause, is reported as a wrong old password, network errors have their
 * own messages, and the screen closes only when the save reply is 200. The username comes from the
 * user held in ActivityCollector.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 修改支付密码：先用 yanYEPW 验证原密码，再用 changeYEPW 保存新密码。
 * 与 SetPaypwActivity 相同：六位数字，两次输入一致，MD5 后发送。
 */
public class PassWordActivity extends AppCompatActivity {
    private EditText pwd_et_old;
    private EditText pwd_et_new;
    private EditText pwd_et_again;
    private YuerService yuerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        yuerService = ApiUtils.getYuerService();
        pwd_et_old = findViewById(R.id.pwd_et_old);
        pwd_et_new = findViewById(R.id.pwd_et_new);
        pwd_et_again = findViewById(R.id.pwd_et_again);
        TextView pwd_tv_cencel = findViewById(R.id.pwd_tv_cencel);
        pwd_tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button pwd_btn_qr = findViewById(R.id.pwd_btn_qr);
        pwd_btn_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePw();
            }
        });
    }

    public void changePw() {
        String oldpw = pwd_et_old.getText().toString();
        String newpw = pwd_et_new.getText().toString();
        // matches tests the whole string, so exactly six ASCII digits pass: 123456 passes, 12345
        // and 12345a fail. Only the old and new fields are checked here; the repeat field just has
        // to equal the new one.
        if (!oldpw.matches("[0-9]{6}") || !newpw.matches("[0-9]{6}")) {
            Toast.makeText(this, "请输入六位数字密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newpw.equals(pwd_et_again.getText().toString())) {
            Toast.makeText(this, "两次密码不相同", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are computed once, before the requests, and captured by the inner callbacks,
        // so later edits to the fields do not change what is sent.
        String username = ActivityCollector.getInstance().getUser_2().getUsername();
        String newciphertext = md5(newpw);
        //验证原支付密码
        yuerService.yanYEPW(username, md5(oldpw)).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Any non-200 or empty reply falls to the else branch below, including server-side
                // errors, not only a wrong password.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                    //保存新支付密码
                    yuerService.changeYEPW(username, newciphertext).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                                Toast.makeText(PassWordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                // Returns to the previous screen only after the new digest has
                                // been saved.
                                finish();
                            } else {
                                Toast.makeText(PassWordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(PassWordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(PassWordActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(PassWordActivity.this, "服务错误请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //与 SetPaypwActivity 相同的 MD5 加密
    public String md5(String pw) {
        String ciphertext = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(pw.getBytes());
            // Lowercase hex of the digest read as a positive number, with no leading zeros; it
            // must match the form the server stored for the check to pass.
            ciphertext = new BigInteger(1, instance.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ciphertext;
    }
}
