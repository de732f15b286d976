/*
 * Shows one user's coursewares page by page. onCreate rebuilds the user from the "user" extra and
 * reads a parcelable list from "courlist", then shows the user's name. initData then requests page
 * 1 by username from CoursewareService.selCourlimitByUser. Each returned courseware is converted
 * into a HashMap and appended to courArrList. initRecycler builds HaokeItemRecyclerAdapter on that
 * list and installs the pull-up handler, which fetches later pages into the same list. PAGE_NO is
 * the page counter these callbacks share.
 */
package com.example.yanmo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.OSS;
import com.example.yanmo.adapter.HaokeItemRecyclerAdapter;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HaokeItemRecyclerActivity extends AppCompatActivity {

    private SmartRefreshLayout smartRefreshLayout;

    private RecyclerView recyclerView;

    /**
     * Page counter for the courseware requests, starting at 1. The pull-up handler raises it and
     * lowers it again whenever a page adds nothing.
     */
    private int PAGE_NO = 1;
    private final int PAGE_SIZE = 10;

    private static final int COUNT = 10;

    UserService userService;
    CoursewareService coursewareService;
    TextView tv_cencel;
    User user;
    ArrayList arrayList;
    TextView tv_usernmae;
    ArrayList<HaoKeItemPoJo> list = new ArrayList();
    /**
     * courlist holds only the raw latest page and is replaced by each reply. courArrList keeps
     * every converted row and backs the adapter.
     */
    ArrayList<Courseware> courlist = new ArrayList();
    ArrayList<HashMap<String, String>> courArrList = new ArrayList<>();

    private OSS oss;

    HaokeItemRecyclerAdapter haokeItemRecyclerAdapter;

    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oss = OssClient.getOssClient(this);

        setContentView(R.layout.haoke_item_shou);

        getSupportActionBar().hide();

        // 页面信息，传递过来的用户和文件的信息
        Intent intent = this.getIntent();
        String user_str = intent.getStringExtra("user");
        // The user arrives as a JSON string and is rebuilt with Gson. Its name fills the title and
        // its username selects which coursewares are requested.
        user = new Gson().fromJson(user_str, User.class);

        arrayList = intent.getParcelableArrayListExtra("courlist");

        // Both extras are dereferenced here, so the intent must carry "user" and "courlist".
        // Within this class, the courlist extra is used only for this log.
        Log.d("HaokeItemRecyclerActivity", user.toString() + arrayList.toString());

        tv_cencel = findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_usernmae = findViewById(R.id.tv_username);
        tv_usernmae.setText(user.getName());
        // 初始化数据
        userService = ApiUtils.getUserService();
        coursewareService = ApiUtils.getCourServicr();

        smartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.haoke_item_smart);
        recyclerView = (RecyclerView) findViewById(R.id.haoke_item_recycler);

        // 添加经典上拉布局设置
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        smartRefreshLayout.setRefreshFooter(classicsFooter);

        initData();
    }

    public void initData() {
        /**
         * 按照用户进行分页展示
         */
        Call<Result> call = coursewareService.selCourlimitByUser(PAGE_NO,PAGE_SIZE,this.user.getUsername());
        // Requests page 1 for this user. On success every entry is converted and initRecycler
        // runs. A rejected reply or a network failure leaves the list empty with no pull-up
        // handler.
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // body() is read only once isSuccessful() is true. Any code other than 200 is
                // treated as no data.
                if (!response.isSuccessful() || response.body().getCode() != 200){
                    return;
                }else {
                    courlist = (ArrayList<Courseware>) response.body().getData();
                    System.out.println("++++++:" + courlist.size() + "  " + courlist);
                    for (int j = 0; j < courlist.size(); j++) {
                        // Each entry is turned back into JSON and parsed into a HashMap, so the
                        // adapter's rows are key-value maps, not Courseware objects.
                        HashMap cour = JsonUtil.getCour(JsonUtil.toJson(courlist.get(j)));
                        courArrList.add(cour);
                    }
                    initRecycler();
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    public void initRecycler() {
        //1.设置布局管理器（决定RecyclerView以什么方式展示）
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(HaokeItemRecyclerActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        //2.设置适配器

        haokeItemRecyclerAdapter = new HaokeItemRecyclerAdapter(user, courArrList);
        recyclerView.setAdapter(haokeItemRecyclerAdapter);

        // 设置上拉加载更多监听
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // 加载下一页数据
                smartRefreshLayout.finishLoadMore(1500); // 延迟结束加载动画
                // PAGE_NO is raised before the request for the next page is sent, and lowered again
                // when the request fails or the page comes back empty.
                PAGE_NO++;

                System.out.println("HaokeItemRecyclerActivity onLoadMore:" + user.getUsername());
                // Worked case: with page 1 shown, a pull sends (2, 10, username). A reply of []
                // lowers PAGE_NO back to 1, so the next pull asks for page 2 again.
                Call<Result> call = coursewareService.selCourlimitByUser(PAGE_NO, PAGE_SIZE, user.getUsername());
                call.enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (!response.isSuccessful() || response.body().getCode() != 200) {
                            PAGE_NO--;
                            return;
                        } else {
                            courlist = (ArrayList<Courseware>) response.body().getData();
                            // An empty page ends the footer at once instead of waiting out the
                            // 1500 ms.
                            if (courlist.size() == 0) {
                                //当没有元素的时候进行结束刷新
                                smartRefreshLayout.finishLoadMore();
                                PAGE_NO--;
                            } else {
                                System.out.println("HaokeItemRecyclerActivity onLoadMore:" + courlist);

                                for (int j = 0; j < courlist.size(); j++) {
                                    HashMap cour = JsonUtil.getCour(JsonUtil.toJson(courlist.get(j)));
                                    courArrList.add(cour);
                                }

                                // The full accumulated courArrList is passed here, not just the
                                // rows from this page.
                                haokeItemRecyclerAdapter.addHeaderItem(courArrList);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        System.out.println("HaokeItemRecyclerActivity onLoadMore:" + t.getMessage());
                        PAGE_NO--;
                        return;
                    }
                });
            }
        });
    }
}
