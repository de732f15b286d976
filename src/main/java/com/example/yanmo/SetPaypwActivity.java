/*
 * Lets the user choose a six-digit payment password on an on-screen keypad by entering it twice,
 * then sends an MD5 hex digest of it to the server. Digit keys append to pwlist, which is capped
 * at six entries, and seeingPw masks the six slots with asterisks. The first confirm stores the
 * entry in pw and sets flag so the keypad asks again. The second confirm compares the new entry
 * with pw. A match sends the digest and the current username through yuerService.setYEPW; a
 * mismatch, a successful save or the dot key resets pwlist, pw and flag, so input starts again
 * from the first entry.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetPaypwActivity extends AppCompatActivity {
    private TextView pw_tv_tishi;
    private TextView pay_key_tv_1;
    private TextView pay_key_tv_2;
    private TextView pay_key_tv_3;
    private TextView pay_key_tv_4;
    private TextView pay_key_tv_5;
    private TextView pay_key_tv_6;
    private Button btn_key_0;
    private Button btn_key_1;
    private Button btn_key_2;
    private Button btn_key_3;
    private Button btn_key_4;
    private Button btn_key_5;
    private Button btn_key_6;
    private Button btn_key_7;
    private Button btn_key_8;
    private Button btn_key_9;
    private Button btn_key_delete;
    private Button btn_key_queren;
    private Button btn_key_dian;
    /**
     * Digits typed so far, one string per key, in typing order. Every digit handler checks the
     * size before adding, so the list never holds more than six entries.
     */
    private ArrayList<String> pwlist = new ArrayList<>();
    /**
     * Digits from the first entry, kept while flag is true so the second entry can be compared
     * with them. It is emptied on every restart, so the join in the confirm handler always starts
     * from an empty string.
     */
    private String pw = "";
    /**
     * False while the keypad waits for the first entry and true while it waits for the confirming
     * second entry; it chooses the branch taken in the confirm handler.
     */
    private boolean flag = false;
    private YuerService yuerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpw);
        getSupportActionBar().hide();
        // The service is assigned before initView wires the keys, so it is ready before any
        // confirm tap can reach the request.
        yuerService=ApiUtils.getYuerService();
        initView();
    }

    /**
     * Binds the prompt, the six masked slots and the keypad buttons, then attaches listeners. All
     * listeners share pwlist, pw and flag with seeingPw and run on the UI thread, so each tap sees
     * the previous tap's changes.
     */
    public void initView() {
        //上方的提示文字
        pw_tv_tishi = (TextView) findViewById(R.id.pw_tv_tishi);
        //这里显示的是你输入的密码，如: * * * * * *
        pay_key_tv_1 = (TextView) findViewById(R.id.pay_key_tv_1);
        pay_key_tv_2 = (TextView) findViewById(R.id.pay_key_tv_2);
        pay_key_tv_3 = (TextView) findViewById(R.id.pay_key_tv_3);
        pay_key_tv_4 = (TextView) findViewById(R.id.pay_key_tv_4);
        pay_key_tv_5 = (TextView) findViewById(R.id.pay_key_tv_5);
        pay_key_tv_6 = (TextView) findViewById(R.id.pay_key_tv_6);
        btn_key_1 = (Button) findViewById(R.id.pay_key_1);
        btn_key_2 = (Button) findViewById(R.id.pay_key_2);
        btn_key_3 = (Button) findViewById(R.id.pay_key_3);
        btn_key_4 = (Button) findViewById(R.id.pay_key_4);
        btn_key_5 = (Button) findViewById(R.id.pay_key_5);
        btn_key_6 = (Button) findViewById(R.id.pay_key_6);
        btn_key_7 = (Button) findViewById(R.id.pay_key_7);
        btn_key_8 = (Button) findViewById(R.id.pay_key_8);
        btn_key_9 = (Button) findViewById(R.id.pay_key_9);
        btn_key_0 = (Button) findViewById(R.id.pay_key_0);
        btn_key_delete = (Button) findViewById(R.id.pay_key_delete);
        btn_key_queren = (Button) findViewById(R.id.pay_key_queren);
        btn_key_dian = (Button) findViewById(R.id.pay_key_dian);
        //数字1点击事件
        btn_key_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A seventh or later tap adds nothing but still redraws the slots, so the display
                // stays at six stars. The same pattern repeats for keys 2 to 9 and 0 below.
                if (pwlist.size() < 6) {
                    pwlist.add("1");
                }
                seeingPw();
            }
        });
        //数字2点击事件
        btn_key_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("2");
                }
                seeingPw();
            }
        });
        //数字3点击事件
        btn_key_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("3");
                }
                seeingPw();
            }
        });
        //数字4点击事件
        btn_key_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("4");
                }
                seeingPw();
            }
        });
        //数字5点击事件
        btn_key_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("5");
                }
                seeingPw();
            }
        });
        //数字6点击事件
        btn_key_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("6");
                }
                seeingPw();
            }
        });
        //数字7点击事件
        btn_key_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("7");
                }
                seeingPw();
            }
        });
        //数字8点击事件
        btn_key_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("8");
                }
                seeingPw();
            }
        });
        //数字9点击事件
        btn_key_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("9");
                }
                seeingPw();
            }
        });
        //数字0点击事件
        btn_key_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("0");
                }
                seeingPw();
            }
        });
        //回退点击事件
        btn_key_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when at least one digit exists. With an empty list the tap does
                // nothing, not even a redraw.
                if (pwlist.size() > 0 && pwlist.size() <= 6) {
                    int size = pwlist.size();
                    // Drops the most recently typed digit, so "1","2","3" becomes "1","2" and the
                    // display shows two stars.
                    pwlist.remove(size - 1);
                    seeingPw();
                }
            }
        });
        //确认点击事件
        btn_key_queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is ignored until exactly six digits are entered, so both entries always
                // have six characters.
                if (pwlist.size() == 6) {
                    if (flag == false) {//第一次设置密码
                        // Joins the digits in typing order, so taps 1,2,3,4,5,6 give pw =
                        // "123456".
                        for (int i = 0; i < pwlist.size(); i++) {
                            pw = pw + pwlist.get(i);
                        }
                        // Clearing the list and the six slots lets the same keypad take the
                        // confirming entry, while pw keeps the first one.
                        pwlist.clear();
                        pay_key_tv_1.setText("  ");
                        pay_key_tv_2.setText("  ");
                        pay_key_tv_3.setText("  ");
                        pay_key_tv_4.setText("  ");
                        pay_key_tv_5.setText("  ");
                        pay_key_tv_6.setText("  ");
                        pw_tv_tishi.setText("(再次输入)");
                        // The next confirm with six digits goes to the comparison branch below.
                        flag = true;
                    } else if (flag) {//第二确认密码
                        String pw_now = "";
                        String ciphertext="";
                        // Builds the second entry the same way as the first, so equals compares
                        // two strings of six digits.
                        for (int i = 0; i < pwlist.size(); i++) {
                            pw_now = pw_now + pwlist.get(i);
                        }
                        if (pw.equals(pw_now)) {
                            //一致
                            try {
                                // Hashes the digit string's bytes and prints the 16-byte digest as
                                // a positive base-16 number. BigInteger.toString(16) omits leading
                                // zeros, so a digest starting with a zero nibble gives fewer than
                                // 32 hex characters.
                                MessageDigest instance = MessageDigest.getInstance("MD5");
                                instance.update(pw_now.getBytes());
                                ciphertext = new BigInteger(1,instance.digest()).toString(16);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            //设置余额密码的请求
                            yuerService.setYEPW(ciphertext,ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    // State is reset only when the HTTP call succeeds and the
                                    // body's code is 200. Any other code shows a failure toast and
                                    // keeps the six digits and flag, so another confirm repeats
                                    // the comparison and the request. A non-2xx response changes
                                    // nothing and shows nothing.
                                    if (response.isSuccessful()){
                                        if (response.body().getCode()==200){//设置密码成功
                                            Toast.makeText(SetPaypwActivity.this,"设置成功",Toast.LENGTH_SHORT).show();
                                            pwlist.clear();
                                            flag = false;
                                            pw = "";
                                            pw_tv_tishi.setText("(输入密码)");
                                            pay_key_tv_1.setText("  ");
                                            pay_key_tv_2.setText("  ");
                                            pay_key_tv_3.setText("  ");
                                            pay_key_tv_4.setText("  ");
                                            pay_key_tv_5.setText("  ");
                                            pay_key_tv_6.setText("  ");
                                        }else {
                                            Toast.makeText(SetPaypwActivity.this,"设置失败",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                    // A network failure shows the same message as a rejected code
                                    // and also leaves the state in place for a retry.
                                    Toast.makeText(SetPaypwActivity.this,"设置失败",Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {//不一致
                            // On a mismatch the keypad returns to the first-entry state, so the
                            // user must type both entries again.
                            Toast.makeText(SetPaypwActivity.this, "两次密码不相同", Toast.LENGTH_SHORT).show();
                            pwlist.clear();
                            pw = "";
                            flag = false;
                            pw_tv_tishi.setText("(输入密码)");
                            pay_key_tv_1.setText("  ");
                            pay_key_tv_2.setText("  ");
                            pay_key_tv_3.setText("  ");
                            pay_key_tv_4.setText("  ");
                            pay_key_tv_5.setText("  ");
                            pay_key_tv_6.setText("  ");
                        }
                    }
                }
            }
        });
        //点点击事件：清空并退出
        btn_key_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets all state before finish, so no digits survive the exit.
                pwlist.clear();
                pw = "";
                flag = false;
                pw_tv_tishi.setText("(输入密码)");
                pay_key_tv_1.setText("  ");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                finish();
            }
        });
    }

    /**
     * Redraws the six slots from pwlist's size: the first n slots show "*" and the rest show two
     * spaces. For example, size 4 gives four stars followed by two blanks. A size outside 0 to 6
     * matches no case and leaves the slots as they are; the handlers keep the size within that
     * range.
     */
    public void seeingPw() {
        switch (pwlist.size()) {
            case 0:
                pay_key_tv_1.setText("  ");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 1:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 2:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 3:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 4:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 5:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("*");
                pay_key_tv_6.setText("  ");
                break;
            case 6:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("*");
                pay_key_tv_6.setText("*");
                break;
        }
    }
}
