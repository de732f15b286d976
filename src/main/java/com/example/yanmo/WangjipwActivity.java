/*
 * Runs the forgot-password screen: tapping the get-code text captures the typed account, makes a
 * random four-digit code and sends it, and tapping confirm compares the four typed digits with
 * that code. Sending takes two chained requests: userService.selAUser looks the account up, and
 * only a 200 result lets zhifubaoService.sendYZM deliver the code. A successful send makes the
 * get-code text unclickable and starts a 60-second countdown that shows the seconds left. The
 * fields account and sentCode are set only when a code is requested, so confirm can match only
 * after that tap. On a match, ChangepwActivity starts with the captured account as its "account"
 * extra.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.ZhifubaoService;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.security.SecureRandom;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WangjipwActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_cencel;
    private EditText pw_tv_accout;
    private Button pw_btn_qr;
    private EditText yzm_1,yzm_2,yzm_3,yzm_4;
    private TextView tv_getyzm;
    private UserService userService;
    private ZhifubaoService zhifubaoService;
    /**
     * Set only by initdata when a code is requested; the lookup, the send and the extra passed to
     * ChangepwActivity all use this captured value.
     */
    private String account="";
    /**
     * Null until the first request and replaced on every request, so only the latest code matches.
     */
    private String sentCode;
    private String enteredCode="";
    /**
     * Kept in a field so onDestroy can cancel a running countdown.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wjpw);
        getSupportActionBar().hide();
        zhifubaoService=ApiUtils.getZhifubaoService();
        userService= ApiUtils.getUserService();
        initView();
    }

    public void initView(){
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //销毁当前活动
                finish();
            }
        });
        pw_tv_accout=findViewById(R.id.pw_tv_accout);
        pw_btn_qr=findViewById(R.id.pw_btn_qr);
        pw_btn_qr.setOnClickListener(this);
        yzm_1=findViewById(R.id.yzm_1);
        yzm_2=findViewById(R.id.yzm_2);
        yzm_3=findViewById(R.id.yzm_3);
        yzm_4=findViewById(R.id.yzm_4);
        tv_getyzm=findViewById(R.id.tv_getyzm);
        tv_getyzm.setOnClickListener(this);
    }

    public void initdata(){
        account=pw_tv_accout.getText().toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.pw_btn_qr:
                if(yzm_1.getText().toString()!=null&&yzm_2.getText().toString()!=null&&yzm_3.getText().toString()!=null&&yzm_4.getText().toString()!=null){
                    // The leading "" makes the + calls join the four Editable values as strings,
                    // e.g. fields 1, 2, 3, 4 give "1234".
                    enteredCode=yzm_1.getText()+""+yzm_2.getText()+yzm_3.getText()+yzm_4.getText();
                    // If no code has been requested, sentCode is null and equals returns false; a
                    // mismatch shows nothing.
                    if(enteredCode.equals(sentCode)){
                        Intent intent=new Intent(WangjipwActivity.this, ChangepwActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("account", account);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.tv_getyzm:
                // Must run before sendYZM, which reads account instead of the field.
                initdata();
                // sentCode is set before the network calls, so it holds the new code even if the
                // send later fails.
                sentCode=getRidanm();
                sendYZM(sentCode);
                break;
        }
    }

    /**
     * nextInt(10000) gives 0 to 9999, and %04d pads with zeros to four digits to match the four
     * input boxes, e.g. 42 becomes "0042".
     */
    public String getRidanm() {
        // 创建一个SecureRandom对象
        SecureRandom random = new SecureRandom();
        // 生成一个0到9999之间的随机整数
        int randomNumber = random.nextInt(10000);
        // 使用String.format()方法将数字转换为4位数的字符串
        return String.format("%04d", randomNumber);
    }

    public void sendYZM(String code){
        userService.selAUser(account).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    // A non-200 result means the account lookup failed; an unsuccessful HTTP
                    // response at this level shows no message.
                    if(response.body().getCode()==200){
                        // Sends the account, the generated code and a fixed template id.
                        zhifubaoService.sendYZM(account,code,"SMS_477245030").enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                if(response.isSuccessful()){
                                    // A successful HTTP response with a non-200 result shows
                                    // nothing; only HTTP or network failures show a toast.
                                    if (response.body().getCode()==200){
                                        // 禁用按钮
                                        tv_getyzm.setClickable(false);
                                        // 执行倒计时
                                        startCountdown();
                                    }
                                }else{
                                    Toast.makeText(WangjipwActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Toast.makeText(WangjipwActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        Toast.makeText(WangjipwActivity.this,"该账号查询失败",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(WangjipwActivity.this,"该账号查询失败",Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void startCountdown() {
        // Kept in countDownTimer so onDestroy can stop the ticks.
        countDownTimer = new CountDownTimer(60000, 1000) { // 倒计时 60 秒，间隔 1 秒

            @Override
            public void onTick(long millisUntilFinished) {
                // 每秒更新按钮文本
                tv_getyzm.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // 倒计时结束后启用按钮并恢复文本
                tv_getyzm.setText("获取验证码");
                // Re-enables the click that was turned off after a successful send.
                tv_getyzm.setClickable(true);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a successful send. Cancelling it stops ticks from updating
        // tv_getyzm once the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
