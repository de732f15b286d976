/*
 * Lists the logged-in user's purchases in a RecyclerView inside a SmartRefreshLayout, paging
 * through purchaseService.selPurchaseLimit(username, page, COUNT). initData fetches page 1 when
 * the view is created. Only a non-empty first page lets initRecycler set up the adapter and the
 * pull-to-refresh and load-more listeners. The fields list, page and yigouAdapter are shared by
 * the first load, the refresh and load-more. The search button opens SearchActivity with fixed
 * "flag" and "searchType" extras.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.YigouAdapter;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.pojo.Purchase;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YiGouFragment extends Fragment implements View.OnClickListener {
    private final String TAG="YiGouFragment";
    /**
     * Page size sent with each request; load-more also compares the adapter's item count with it.
     */
    private static final int COUNT=10;

    SmartRefreshLayout smartRefreshLayout;
    RecyclerView recyclerView;
    PurchaseService purchaseService;
    YigouAdapter yigouAdapter;
    List<Purchase> list=new ArrayList<>();
    /**
     * 1-based number of the most recently requested page.
     */
    private int page=1;
    private Button searchButton;
    public YiGouFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragmen
        View view= inflater.inflate(R.layout.fragment_yigou, container, false);
        smartRefreshLayout=view.findViewById(R.id.yigou_smart);
        recyclerView=view.findViewById(R.id.yigou_recycler);
        purchaseService= ApiUtils.getPurchaseService();
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        searchButton=view.findViewById(R.id.yigou_search);
        searchButton.setOnClickListener(this);

        // Runs on every onCreateView, so each recreated view fetches page 1 again.
        initData();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.yigou_search:
                Intent intent=new Intent(getActivity(), SearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("flag", "cour");
                bundle.putString("searchType", "Purchase");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    public void initData(){
        // With no user logged in, the fragment only shows a toast, and the refresh and load-more
        // listeners are never attached.
        if(ActivityCollector.getInstance().getUser_2()==null){
            Toast.makeText(this.getContext(),"暂未登录，请前往登录！",Toast.LENGTH_SHORT).show();
        }else{
            purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if(response.isSuccessful()){
                        if(response.body().getCode()==200){
                            ArrayList<Purchase> arrayList=(ArrayList<Purchase>)response.body().getData();
                            // An empty first page leaves the recycler without an adapter or
                            // listeners.
                            if (arrayList.size()!=0){
                                // Replaces the list reference rather than copying into it; this
                                // list then goes to the adapter.
                                list=arrayList;
                                initRecycler();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    Log.d(TAG,"数据下载失败");
                    if(getContext()!=null)
                        Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void refreshData(){
        // Resets to page 1 and empties the list, so the refreshed first page replaces the old rows
        // instead of adding to them.
        page=1;
        list.clear();
        purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Called before any checks so the refresh indicator stops whatever the outcome.
                smartRefreshLayout.finishRefresh();
                if(response.isSuccessful()&&response.body()!=null){
                    if(response.body().getCode()==200){
                        ArrayList<Purchase> arrayList=(ArrayList<Purchase>)response.body().getData();
                        if(arrayList!=null&&arrayList.size()!=0){
                            list.addAll(arrayList);
                            if(yigouAdapter!=null){
                                // The whole rebuilt list is handed to the adapter.
                                yigouAdapter.addHeaderItem(list);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                smartRefreshLayout.finishRefresh();
                Log.d(TAG,"刷新数据失败");
                if(getContext()!=null)
                    Toast.makeText(getContext(),"刷新失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void initRecycler(){
        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext(), RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built once and reused when initRecycler runs again after the view is
        // recreated.
        if(yigouAdapter==null){
            yigouAdapter=new YigouAdapter(list);
        }
        recyclerView.setAdapter(yigouAdapter);

        //下拉刷新数据
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }
        });
        //上拉加载数据
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Schedules the load-more indicator to close after 2000 ms, whatever the response.
                smartRefreshLayout.finishLoadMore(2000);
                // Fewer items than COUNT means the first page was not full, so the same page is
                // fetched again instead of advancing, e.g. 7 items re-request page 1.
                if(yigouAdapter.getItemCount()<COUNT){
                    purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            // With page still 1 the first test is 0 > itemCount, which is never
                            // true, so only a null body or data stops the load here.
                            if((page-1)*COUNT>yigouAdapter.getItemCount()||response.body()==null||response.body().getData()==null){
                                smartRefreshLayout.finishLoadMore();
                            }else{
                                ArrayList<Purchase> arrayList=(ArrayList<Purchase>) response.body().getData();
                                // In this branch the fetched page replaces list instead of being
                                // appended.
                                list=arrayList;
                                yigouAdapter.addHeaderItem(list);
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            if(getContext()!=null)
                                Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"数据下载失败");
                        }
                    });
                }else {
                    // Advances before the request, e.g. 10 items on page 1 request page 2; a null
                    // body or a failure steps it back so the same page is retried.
                    page++;
                    purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser_2().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.body()==null||response.body().getData()==null){
                                page--;
                            }else if((page-1)*COUNT>yigouAdapter.getItemCount()){
                                smartRefreshLayout.finishLoadMore();
                            }else{
                                ArrayList<Purchase> arrayList=(ArrayList<Purchase>) response.body().getData();
                                // New rows are appended, and the full list is passed to the
                                // adapter again.
                                list.addAll(arrayList);
                                yigouAdapter.addHeaderItem(list);
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            page--;
                            if(getContext()!=null)
                                Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"数据下载失败");
                        }
                    });
                }
            }
        });
    }
}
