/*
 * Lists the logged-in user's bank cards: it queries the user service with the username of the
 * current user held in ActivityCollector and fills a RecyclerView. The adapter is built around the
 * same list object that the callback later refills, so data is swapped in place and the adapter is
 * then notified. An empty, failed or non-200 reply leaves the list as it was and shows a toast.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.CardAdapter;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 银行卡界面：UserService.selCard 返回的 {"card": ...} 列表用 CardAdapter 显示
 */
public class CardActivity extends AppCompatActivity {
    /**
     * Shared with CardAdapter by reference, so it must be changed in place and never reassigned,
     * or the adapter would keep showing the old list.
     */
    private ArrayList<LinkedTreeMap<String, String>> list = new ArrayList<>();
    private CardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        TextView card_tv_cencel = findViewById(R.id.card_tv_cencel);
        card_tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView card_recycler = findViewById(R.id.card_recycler);
        card_recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new CardAdapter(list);
        card_recycler.setAdapter(adapter);
        ApiUtils.getUserService().selCard(ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // The cast relies on the reply data arriving as a JSON array, which Gson turns
                // into a list of maps; an empty array is treated the same as no cards.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200
                        && response.body().getData() != null && !((List) response.body().getData()).isEmpty()) {
                    list.clear();
                    list.addAll((List<LinkedTreeMap<String, String>>) response.body().getData());
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(CardActivity.this, "暂无银行卡", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(CardActivity.this, "银行卡查询失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
