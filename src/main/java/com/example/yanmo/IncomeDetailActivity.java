/*
 * Lists the signed-in user's purchase records, fetched in pages of 10 by
 * PurchaseService.selCourPurchaseLimit with that user's username. The user comes from
 * ActivityCollector's getUser_2, and no request is sent while it is null. initView builds the
 * adapter on the list field and installs the pull-down and pull-up handlers; initData then loads
 * page 1. initData and refreshData replace the list's contents, loadMoreData appends to it, and
 * each change is passed to adapter.updateData. When there is nothing to show, showEmptyView swaps
 * the refresh layout for the empty text.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.IncomeDetailAdapter;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *  收益明细页面
 */
public class IncomeDetailActivity extends AppCompatActivity {
    private static final String TAG = "IncomeDetailActivity";

    private TextView tvCancel, tvEmpty;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private IncomeDetailAdapter adapter;

    /**
     * Shared backing list. The adapter is built on it, page 1 replaces its contents, and later
     * pages append to it. Its entries are taken straight from the reply data.
     */
    private List list = new ArrayList();

    private PurchaseService purchaseService;

    /**
     * Page most recently loaded. refreshData resets it to 1, and loadMoreData raises it by one and
     * undoes the step when nothing is added.
     */
    private int page = 1;
    private static final int PAGE_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_income_detail);

        purchaseService = ApiUtils.getPurchaseService();

        // initView must come first, because the callbacks started by initData use adapter, tvEmpty
        // and smartRefreshLayout.
        initView();
        initData();
    }

    private void initView() {
        // 返回按钮的点击事件
        tvCancel = findViewById(R.id.tv_income_cancel);
        tvCancel.setOnClickListener(v->finish());

        // 空视图
        tvEmpty = findViewById(R.id.tv_income_empty);

        // 控件的引用
        smartRefreshLayout = findViewById(R.id.income_smart_refresh);
        recyclerView = findViewById(R.id.income_recycler);

        // Refresh Header 的设定
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Both a header and a footer are set, because this screen has pull-down refresh as well as
        // pull-up paging.
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(this));

        // 1.设置布局管理器（决定RecyclerView以什么方式展示）
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 2.设置适配器
        adapter = new IncomeDetailAdapter(list);
        recyclerView.setAdapter(adapter);

        // 刷新事件
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshData();
            }
        });

        // 加载更多事件
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadMoreData();
            }
        });
    }

    private void initData() {
        // With no signed-in user only a toast is shown. No request is sent and the list stays
        // empty.
        if(ActivityCollector.getInstance().getUser_2() == null){
            Toast.makeText(this, "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
            return;
        }

        purchaseService.selCourPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(), page, PAGE_SIZE).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // 响应成功
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode() == 200){      // 请求返回成功
                        ArrayList arrayList = (ArrayList) response.body().getData();
                        if (arrayList != null && arrayList.size() != 0){    // 请求回数据不为空
                            // Clearing first means that calling this again replaces page 1 instead
                            // of adding a second copy.
                            list.clear();
                            list.addAll(arrayList);

                            adapter.updateData(list);   // 更新 adapter 适配器

                            tvEmpty.setVisibility(View.GONE);
                            smartRefreshLayout.setVisibility(View.VISIBLE);

                        }else {     // 请求回数据为空

                            // Null data, an empty page, a code other than 200, an unsuccessful
                            // HTTP reply and a network failure all end in this same empty view.
                            showEmptyView();
                        }
                    } else {    // 请求返回不成功
                        showEmptyView();
                    }
                } else {
                    showEmptyView();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable throwable) {
                // 请求错误
                Log.d(TAG, "数据下载失败");
                Toast.makeText(IncomeDetailActivity.this, "数据下载失败", Toast.LENGTH_SHORT).show();

                showEmptyView();
            }
        });
    }

    /**
     * 显示空视图
     */
    private void showEmptyView() {
        tvEmpty.setVisibility(View.VISIBLE);
        smartRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * 下拉刷新
     */
    private void refreshData() {
        if (ActivityCollector.getInstance().getUser_2() == null) {
            smartRefreshLayout.finishRefresh();
            return;
        }
        // The page is reset so that the next pull-up after a refresh asks for page 2, whatever
        // page had been reached before.
        page = 1;
        purchaseService.selCourPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(), page, PAGE_SIZE).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // finishRefresh comes before any check, so the header stops spinning whenever a
                // reply arrives.
                smartRefreshLayout.finishRefresh();

                // A reply that fails this check only stops the header; the rows already shown stay
                // as they are.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                    ArrayList<Map<String, Object>> arrayList = (ArrayList<Map<String, Object>>) response.body().getData();

                    if (arrayList != null && arrayList.size() > 0) {
                        list.clear();
                        list.addAll(arrayList);

                        adapter.updateData(list);   // 更新 adapter 适配器

                        tvEmpty.setVisibility(View.GONE);
                        smartRefreshLayout.setVisibility(View.VISIBLE);
                    }else {
                        // An empty first page also clears the old rows, so the adapter and the
                        // empty view agree.
                        list.clear();
                        adapter.updateData(list);   // 更新 adapter 适配器

                        showEmptyView();
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable throwable) {
                smartRefreshLayout.finishRefresh();
                Log.d(TAG, "刷新数据失败");
                Toast.makeText(IncomeDetailActivity.this, "刷新失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        if (ActivityCollector.getInstance().getUser_2() == null) {
            smartRefreshLayout.finishLoadMore();
            return;
        }
        // Worked case: with pages 1 and 2 loaded, page becomes 3 and the request is (username, 3,
        // 10). If page 3 brings no rows, page drops back to 2 and the next pull asks for 3 again.
        page++;
        purchaseService.selCourPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(), page, PAGE_SIZE).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // This is called on every reply, so the footer stops whether rows were added or
                // not.
                smartRefreshLayout.finishLoadMore();

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode() == 200){      // 请求返回成功
                        ArrayList<Map<String, Object>> arrayList = (ArrayList<Map<String, Object>>) response.body().getData();
                        if (arrayList != null && arrayList.size() > 0) {
                            // New rows go after the existing ones, and the whole list is handed to
                            // the adapter.
                            list.addAll(arrayList);

                            adapter.updateData(list);   // 更新 adapter 适配器
                        } else {
                            page--; // 请求回来的数据为空，那就页码-1
                            Toast.makeText(IncomeDetailActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        page--; // 请求返回的code不为200
                    }
                } else {
                    page--; // 请求返回的数据也不成功，那就页码-1
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable throwable) {
                smartRefreshLayout.finishLoadMore();
                page--;     // 请求失败，那就页码-1
                Log.d(TAG, "加载更多数据失败");
                Toast.makeText(IncomeDetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
