/*
 * Shows the current user's balance fetched from the balance service and lets the user open the
 * top-up screen. The query lives in onResume rather than onCreate, so it runs on first display and
 * again each time the user comes back from ChonZhiActivity, keeping the shown amount current after
 * a top-up. A failed or non-200 reply keeps the previous text and shows a toast.
 */
package com.example.yanmo;

import android.content.Intent;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 余额界面：显示服务器上的余额，充值按钮打开 ChonZhiActivity，返回时重新查询
 */
public class MoneyActivity extends AppCompatActivity {
    private TextView money_tv_yuer;
    /**
     * Created once in onCreate and reused by every onResume query.
     */
    private YuerService yuerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        yuerService = ApiUtils.getYuerService();
        money_tv_yuer = findViewById(R.id.money_tv_yuer);
        TextView money_tv_cencel = findViewById(R.id.money_tv_cencel);
        money_tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button money_btn_chonzhi = findViewById(R.id.money_btn_chonzhi);
        money_btn_chonzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //充值
                startActivity(new Intent(MoneyActivity.this, ChonZhiActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the username of the current user from ActivityCollector on each resume, so this
        // screen expects a logged-in user.
        yuerService.selYuer(ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                    // Shows the reply data through toString, so the text is whatever form the
                    // parsed value prints in, not a formatted amount.
                    money_tv_yuer.setText(response.body().getData().toString());
                } else {
                    Toast.makeText(MoneyActivity.this, "余额查询失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(MoneyActivity.this, "余额查询失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
