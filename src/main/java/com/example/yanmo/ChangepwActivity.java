/*
 * Lets a user set a new password for the account handed over by the starting intent. The new
 * password is typed twice, and a request goes out only when both fields hold the same text. The
 * text is hashed with MD5 into a hex string and sent with the account through
 * UserService.changepw. A reply whose body code is 200 opens LoginActivity and closes this screen,
 * while any other code or a network failure only shows a toast. The cancel text closes the screen
 * without sending anything.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangepwActivity extends AppCompatActivity {
    private Button pw_btn_qr;
    private EditText pw_tv_accout;
    private EditText pw_tv_accout_agin;
    private TextView tv_cencel;
    private String account;
    private UserService userService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepw);
        getSupportActionBar().hide();
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry an "account" extra, because its toString value is the
        // account sent with changepw and the lookup runs before any view is set up.
        account = extras.get("account").toString();

        initview();
    }

    public void initview(){
        tv_cencel = (TextView)findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            finish();
            }
        });
        // The service is fetched before the confirm listener is attached, since that listener's
        // request goes through this field.
        userService = ApiUtils.getUserService();
        pw_tv_accout = (EditText)findViewById(R.id.pw_tv_accout);
        pw_tv_accout_agin = (EditText)findViewById(R.id.pw_tv_accout_agin);
        pw_btn_qr = (Button)findViewById(R.id.pw_btn_qr);
        pw_btn_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two entries are compared as plain strings, so the hash is built only from
                // text that both fields agree on.
                if(!pw_tv_accout.getText().toString().equals(pw_tv_accout_agin.getText().toString())){
                    Toast.makeText(ChangepwActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                else{
                    String passwd;
                    MessageDigest md5 = null;
                    try {
                        md5 = MessageDigest.getInstance("MD5");
                        md5.update(pw_tv_accout.getText().toString().getBytes());
                        // Signum 1 makes the 16-byte digest read as a non-negative number, so
                        // toString(16) gives lowercase hex with no sign. Leading zero nibbles are
                        // not kept, so the result can be shorter than 32 characters.
                        BigInteger bigInteger = new BigInteger(1, md5.digest());
                        passwd = bigInteger.toString(16);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        // If the MD5 algorithm is unavailable, the typed text itself becomes
                        // passwd.
                        passwd = pw_tv_accout.getText().toString();
                    }
                    userService.changepw(account,passwd).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            // Only a 2xx HTTP reply is examined, and within it only body code 200
                            // counts as a completed change.
                            if (response.isSuccessful()){
                                if(response.body().getCode()==200){
                                    Toast.makeText(ChangepwActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ChangepwActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                    // finish removes this screen, so Back from the login screen
                                    // does not return here.
                                    finish();
                                }
                                else{
                                    Toast.makeText(ChangepwActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(ChangepwActivity.this, "修改失败", Toast.LENGTH_SHORT).show();

                        }
                    });

                }
            }
        });
    }
}
