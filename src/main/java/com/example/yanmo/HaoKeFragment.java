/*
 * Shows a paged, vertically scrolling list of users, fetched from the server through
 * UserService.selHaokeItem. Each user is shown with the array that comes under "list".
 * onCreateView wires the search button and the footer, then calls initData. initData requests page
 * 1 and, once that reply arrives, calls initRecycler to build the adapter and install the pull-up
 * handler. Each later pull requests the next page and appends to the same list field the adapter
 * was built on. The page counter is shared by the callbacks; it rises before each pull's request
 * is sent.
 */
package com.example.yanmo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.HaokeRecyclerAdapter;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HaoKeFragment extends Fragment {

    SmartRefreshLayout smartRefreshLayout;
    HaokeRecyclerAdapter haokeRecyclerAdapter;
    SearchView searchView;
    /**
     * Backing rows for the adapter. initRecycler hands this same object to HaokeRecyclerAdapter,
     * and both reply handlers append to it.
     */
    ArrayList<HaoKeItemPoJo> list = new ArrayList();
    RecyclerView recyclerView;
    UserService userService;

    Button haoke_btn;

    private static final int COUNT = 10;
    /**
     * Number of the page last requested, starting at 1. COUNT, 10, is the size sent with every
     * request.
     */
    private int page = 1;

    public HaoKeFragment() {
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_haoke, container, false);

        // 初始化数据
        userService = ApiUtils.getUserService();

        haoke_btn = view.findViewById(R.id.haoke_search);

        // The search button opens SearchActivity with only the extra "flag" set to "user".
        haoke_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("flag", "user");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        smartRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.haoketab_smart);
        recyclerView = (RecyclerView) view.findViewById(R.id.haoketab_recycler);

        // 添加经典上啦布局设置
        ClassicsFooter classicsFooter = new ClassicsFooter(getContext());
        smartRefreshLayout.setRefreshFooter(classicsFooter);

        // This must run after userService is assigned above, because the first request is sent
        // through it.
        initData();

        return view;
    }

    public void initData() {
        Call<Result> call = userService.selHaokeItem(page, COUNT);
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // An error reply or one without data shows nothing, as in the item list screen.
                if (response.body() == null || response.body().getData() == null) return;
                // This local list shadows the field. Rows go to the field through
                // HaoKeFragment.this.list, while this one only holds the raw reply.
                ArrayList list = (ArrayList) response.body().getData();
                for (int i = 0; i < list.size(); i++) {
                    HaoKeItemPoJo haoKeItemPoJo = new HaoKeItemPoJo();
                    // Each raw entry is a LinkedTreeMap. Its "user" value is turned back into JSON
                    // and parsed by JsonUtil.getCour into a HashMap, so its fields are read by
                    // key.
                    HashMap cour = JsonUtil.getCour(JsonUtil.toJson(((LinkedTreeMap) list.get(i)).get("user")));
                    User user = new User();
                    // username, url and name are converted with toString, so every entry must
                    // carry them; jianjie alone is checked and may be absent.
                    user.setUsername(cour.get("username").toString());
                    user.setUrl(cour.get("url").toString());
                    user.setName(cour.get("name").toString());
                    if(cour.get("jianjie") != null) {
                        user.setJianjie(cour.get("jianjie").toString());
                    }
                    haoKeItemPoJo.setUser(user);
                    ArrayList array = (ArrayList) ((LinkedTreeMap) list.get(i)).get("list");
                    haoKeItemPoJo.setList(array);
                    //如果为空那么就不加了
                    if (array.size() == 0 || array.get(0) == null) {

                    } else {
                        HaoKeFragment.this.list.add(haoKeItemPoJo);
                    }
                }

                // The adapter and the pull-up handler are created only here, after page 1 arrives.
                // If page 1 fails or has no data, no load-more handler is installed.
                initRecycler();

                System.out.println("+++++++++++++++++haokefragment:" + HaoKeFragment.this.list.toString());
                HaoKeFragment.this.list.size();

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                return;
            }
        });

    }

    public void initRecycler() {
        //1.设置布局管理器（决定RecyclerView以什么方式展示）
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        //2.设置适配器
        this.haokeRecyclerAdapter = new HaokeRecyclerAdapter(list);
        recyclerView.setAdapter(haokeRecyclerAdapter);

        // 设置上拉加载更多监听
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // 加载下一页数据
                smartRefreshLayout.finishLoadMore(2000); // 延迟结束加载动画
                // The page number is raised before the request is sent and lowered again if it fails.
                page++;
                // Worked case: after page 1, a pull sets page to 2 and asks for (2, 10). On
                // failure page returns to 1, so the next pull asks for page 2 again.
                userService.selHaokeItem(page, COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        ArrayList list = response.body() == null ? null : (ArrayList) response.body().getData();
                        System.out.println("++++++haokeRecyclerAdapter:" + list);
                        // An error reply or a null data field adds no rows, leaves the adapter
                        // alone and lowers the page again.
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                HaoKeItemPoJo haoKeItemPoJo = new HaoKeItemPoJo();
                                HashMap cour = JsonUtil.getCour(JsonUtil.toJson(((LinkedTreeMap) list.get(i)).get("user")));
                                User user = new User();
                                user.setUsername(cour.get("username").toString());
                                user.setUrl(cour.get("url").toString());
                                user.setName(cour.get("name").toString());
                                if (cour.get("jianjie") != null) {
                                    user.setJianjie(cour.get("jianjie").toString());
                                }
                                haoKeItemPoJo.setUser(user);
                                ArrayList array = (ArrayList) ((LinkedTreeMap) list.get(i)).get("list");
                                haoKeItemPoJo.setList(array);
                                //如果为空那么就不加了
                                if (array.size() == 0 || array.get(0) == null) {

                                } else {
                                    HaoKeFragment.this.list.add(haoKeItemPoJo);
                                }
                            }

                            // The whole field list is passed here, old rows plus the ones just
                            // appended, not only the new page.
                            haokeRecyclerAdapter.addHeaderItem(HaoKeFragment.this.list);
                        } else {
                            page--;
                        }

                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page--;
                    }
                });
            }
        });
    }
}
