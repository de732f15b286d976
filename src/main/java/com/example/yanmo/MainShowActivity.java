/*
 * Shows a two-column staggered grid of courseware rows fetched through UserService and filtered by
 * an int flag from the launching Intent. onCreate hides the action bar and attaches a footer. It
 * then calls bindView, which reads the flag, before initData uses it for page 1; flag stays 0
 * until bindView runs, so this order matters. Each page is shuffled on arrival. A load-more
 * listener installed after a non-empty first page requests the following pages and appends them.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.example.yanmo.adapter.RecyclerAdapter;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainShowActivity extends AppCompatActivity{
    private final String TAG = "MainShowActivity";
    private UserService userService;

    private RecyclerAdapter adapter;
    private TextView tv_cencel;
    private TextView tv_name;
    RecyclerView recyclerView;

    SmartRefreshLayout smartRefreshLayout;
    /**
     * Last page requested; raised before each load-more request and lowered when that request
     * fails.
     */
    private int page = 1;
    private static final int COUNT = 10;
    ArrayList<LinkedTreeMap<User, Courseware>> arrayList = new ArrayList<>();

    /**
     * Filter sent with every selLimit call, set from the Intent in bindView.
     */
    int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();  //将标题栏隐藏。
        setContentView(R.layout.activity_mainshow);  //设置当前Activity的布局文件为activity_mainshow。

        userService = ApiUtils.getUserService();
        recyclerView = findViewById(R.id.mainshou_recycler);
        smartRefreshLayout = findViewById(R.id.smartrefresh);
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        smartRefreshLayout.setRefreshFooter(classicsFooter);
        bindView();
        initData();

    }


    private void bindView() {
        tv_cencel = findViewById(R.id.mainshou_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
        // The launching Intent must carry an int extra named flag. With no extras, bundle is null
        // and get throws; a missing key returns null, which throws when unboxed to int.
        flag = (int) bundle.get("flag");

    }

    private void initData() {
        userService.selLimit(page,COUNT,flag).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Page 1 checks only the HTTP status, while load-more also requires a body code of
                // 200.
                if (response.isSuccessful()) {
                    arrayList = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                    // Because of the shuffle, page 1 appears in a different order each time the
                    // activity opens.
                    Collections.shuffle(arrayList);
                    // An empty first page leaves the grid with no adapter and no load-more
                    // listener, so nothing further can be loaded.
                    if(arrayList.size() != 0){
                        initRecyclerView();
                    }
                } else {
                    Toast.makeText(MainShowActivity.this, "子项数据下载错误", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "子项数据下载错误");
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(MainShowActivity.this, "子项数据下载错误2", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "子项数据下载错误2");
            }
        });

    }
    // 把recycleview和数据绑定
    private void  initRecyclerView(){
        // Two vertical columns whose items keep their own heights, so rows of different sizes
        // stagger.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new RecyclerAdapter(arrayList);
        recyclerView.setAdapter(adapter);
        //当刷新的时候，和刚进入recycler数据重新显示一次，原数据和新数据拼接
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                smartRefreshLayout.finishLoadMore(2000);
                // The page is lowered again if the request fails, so a failed page is asked again.
                page += 1;

                userService.selLimit(page, COUNT, flag).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(response.isSuccessful()&&(response.body().getCode() == 200)){
                            // Stop when earlier pages were not full. Page 2 after a 10-item first
                            // page gives 10, not more than 10, so it appends. After 6 items, 10 >
                            // 6 ends loading without appending.
                            if((page-1)*COUNT>adapter.getItemCount()){
                                smartRefreshLayout.finishLoadMore();
                            }else {
                                ArrayList<LinkedTreeMap<User, Courseware>> newPage = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                                // 打乱新一页数据的顺序
                                Collections.shuffle(newPage);
                                // Only the new page was shuffled; rows already shown keep their
                                // order, and the new rows go after them.
                                arrayList.addAll(newPage);
                                adapter.addHeaderItem(arrayList);
                            }
                        }else {
                            page -= 1;
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page -= 1;
                        Toast.makeText(MainShowActivity.this, "刷新数据下载失败", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "刷新数据下载失败");
                    }
                });
            }
        });
    }

}
