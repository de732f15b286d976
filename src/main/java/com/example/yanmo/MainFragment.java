/*
 * Builds the home screen fragment: a search button that opens SearchActivity, and a TabHost with
 * three tabs whose indicator backgrounds swap between two image sets as the selection changes. The
 * first tab shows a fixed list driven by the image array. The second and third tabs each fetch
 * page 1 of courseware through CoursewareService when the view is created. Once that first
 * response succeeds, the tab builds its RecyclerView adapter and a load-more listener that
 * requests the next page and appends it. Each paged tab keeps its own page counter and list, so
 * the two never interfere, and load-more exists only after the first successful response.
 */
package com.example.yanmo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.MainTabAdapter;
import com.example.yanmo.adapter.Tab2Adapter;
import com.example.yanmo.mapper.CoursewareService;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFragment extends Fragment implements View.OnClickListener {

    private Button search_button ;

    private final String TAG = "MainFragment";

    /**
     * Last page requested for tab 2, shared by initTab2Data and the load-more listener; it is
     * raised before each load-more request and lowered again when that request fails.
     */
    private int page = 1;
    /**
     * Last page requested for tab 3, kept apart from page so pulling in one tab never shifts the
     * other.
     */
    private int page_tab3 = 1;
    /**
     * Page size sent with every request; the end-of-data checks below multiply by it.
     */
    private static final int COUNT = 10;

    private CoursewareService coursewareService;

    private TabHost tabHost;
    /**
     * The element type is only asserted by an unchecked cast of the response data, so nothing
     * checks it at runtime because of generic erasure.
     */
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList = new ArrayList<>();
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList_tab3 = new ArrayList<>();
    private RecyclerView main_recycler_item;
    private MainTabAdapter mainTabAdapter;
    private SearchView searchView;
    private SmartRefreshLayout tab2_swipe;
    private RecyclerView tab2_recycler;
    private Tab2Adapter tab2Adapter;

    //初始化加载类型表
    private int []image = { R.drawable.fenlei21, R.drawable.fenlei20, R.drawable.fenlei22,
            R.drawable.fenlei23, R.drawable.fenlei24, R.drawable.fenlei25, R.drawable.fenlei26,
            R.drawable.fenlei27, R.drawable.fenlei28, R.drawable.fenlei29, R.drawable.fenlei30 };

    int []tabContentLayouts = {
            R.layout.main_tab1,
            R.layout.maintab2,
            R.layout.main_tab3
    };
    String[] tabtitletext = {"精 选","最 新","免 费"};
    /**
     * Unselected indicator backgrounds by tab position, with backimage2 holding the selected ones;
     * both need one entry per tab, since the change listener indexes them with every index up to
     * the widget's child count.
     */
    private int[] backimage={R.drawable.jingxuan1,R.drawable.zuixin1,R.drawable.mianfei1};
    private int[] backimage2={R.drawable.jingxuan2,R.drawable.zuixin2,R.drawable.mianfei2};
    private RecyclerView tab3_recycler;
    private Tab2Adapter tab3Adapter;
    private SmartRefreshLayout tab3_swipe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_main, container, false);
        coursewareService = ApiUtils.getCourServicr();
        search_button=(Button) parent.findViewById(R.id.main_search); //获取资源
        search_button.setOnClickListener(this);  // 设置监听
        tabHost = parent.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity, because it locates the TabWidget and the content frame.
        tabHost.setup();
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // With a root given, inflate attaches the layout and returns the root, so view1 to view3
        // are all the content frame; the lookups below still work because each layout uses
        // different ids.
        View view1 = layoutInflater.inflate(R.layout.main_tab1, tabHost.getTabContentView());
        View view2 = layoutInflater.inflate(R.layout.maintab2, tabHost.getTabContentView());
        View view3 = layoutInflater.inflate(R.layout.main_tab3, tabHost.getTabContentView());

        // Labels are empty because the tabs are told apart by their background images, set in the
        // loop below.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("").setContent(R.id.linertab1));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("").setContent(R.id.frametab2));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("").setContent(R.id.frametab3));
        // 获取到 TabWidget 容器中的所有标签项，然后对每个标签项进行样式设置，例如更改其中的文本和图标。
        TabWidget tabWidget = tabHost.getTabWidget();
        // 循环遍历 TabWidget 容器中的所有子项，以便对每个标签项进行样式设置。
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            // 对第 i 个标签项进行样式设置
            View tabView = tabWidget.getChildAt(i);
            TextView textView = tabView.findViewById(android.R.id.title);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(13);
            textView.setTypeface(null, Typeface.ITALIC);
            // Tab 0 starts as the current tab, so it gets its selected image while the others get
            // unselected ones, matching what the change listener sets later.
            if (i == 0) { // 设置 第1个 标签项的背景图片
                tabView.setBackgroundResource(backimage2[0]);
            } else if (i == 1) { // 设置 第2个 标签项的背景图片
                tabView.setBackgroundResource(backimage[1]);
            } else if (i == 2) { // 设置 第3个 标签项的背景图片
                tabView.setBackgroundResource(backimage[2]);
            }
        }
        // 设置一个标签页变化的监听器
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) { // 每当选中的标签页发生变化时，该方法都会被调用。
                int selectedTabIndex = tabHost.getCurrentTab(); // 获取新选中的标签项的索引。
                // 遍历 TabWidget 中的所有子项
                for (int i = 0; i < tabWidget.getChildCount(); i++) {
                    View tabView = tabWidget.getChildAt(i); // 对第 i 个标签项进行样式设置
                    TextView textView = tabView.findViewById(android.R.id.title);
                    if (i == selectedTabIndex) { // 如果当前标签项是新选中的标签项
                        // 设置新选中标签项的背景图片
                        tabView.setBackgroundResource(backimage2[i]);
                    } else {  // 如果当前标签项不是新选中的标签项
                        // 设置未选中标签项的背景图片
                        tabView.setBackgroundResource(backimage[i]);
                    }
                }
            }
        });

        // 加载第一个Tab子项
        main_recycler_item = view1.findViewById(R.id.main_recycler_tab1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        // Tab 1 is built only from the image array; the fragment fetches nothing for it.
        mainTabAdapter = new MainTabAdapter(image);

        main_recycler_item.setLayoutManager(linearLayoutManager);
        main_recycler_item.setAdapter(mainTabAdapter);

        tab2_swipe = view2.findViewById(R.id.tab2_swipe);
        tab2_recycler = view2.findViewById(R.id.tab2_recycler);
        // Each refresh layout gets its own footer, because one view can have only one parent and
        // cannot be shared by tab 2 and tab 3.
        ClassicsFooter classicsFooter = new ClassicsFooter(getContext());
        tab2_swipe.setRefreshFooter(classicsFooter);

        tab3_recycler = view3.findViewById(R.id.tab3_recycler);
        tab3_swipe = view3.findViewById(R.id.tab3_swipe);
        ClassicsFooter classicsFooter3 = new ClassicsFooter(getContext());
        tab3_swipe.setRefreshFooter(classicsFooter3);

        // Both requests run asynchronously; until their callbacks run, tab 2 and tab 3 have no
        // adapter and no load-more listener.
        initTab2Data();
        initTab3Data();
        return parent;
    }
    /**
     * Loads page 1 for tab 2. On HTTP success with body code 200 it replaces arrayList and builds
     * the adapter.
     */
    public void initTab2Data(){
        coursewareService.tab2limit(page,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // The && stops before body() when the HTTP call failed; a non-200 body code does
                // nothing, so the tab stays empty and load-more is never wired.
                if (response.isSuccessful()&&(response.body().getCode() == 200)) {
                    arrayList = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                    System.out.println("+++++++++++++++++++initTab2Data:"+arrayList.toString());
                    // 完成数据
                    initRecycler();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // The callback can arrive after the fragment is detached, when getActivity()
                // returns null, so the toast is skipped then while the log still runs.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "数据下载失败", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "initTab2Data子项数据下载错误2");
            }
        });
    }

    /**
     * Builds tab 2's adapter from arrayList and installs the load-more listener; it is called from
     * the first successful initTab2Data response, and a second call would replace both.
     */
    public void initRecycler(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        tab2_recycler.setLayoutManager(linearLayoutManager);
        tab2Adapter = new Tab2Adapter(arrayList);
        tab2_recycler.setAdapter(tab2Adapter);

        //当刷新的时候，和刚进入recycler数据重新显示一次，原数据和新数据拼接
        tab2_swipe.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // 延时2s
                tab2_swipe.finishLoadMore(2000);
                // The page is lowered again if the request fails, so the next pull asks for it again.
                page += 1;
                coursewareService.tab2limit(page, COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {

                        if(response.isSuccessful()&&(response.body().getCode() == 200)){
                            // End-of-data check. With page now 2 and the adapter counting 10
                            // items, (2-1)*10 = 10 is not greater than 10, so the page is
                            // appended. Had page 1 returned only 7 items, 10 > 7 closes the footer
                            // without appending.
                            if((page-1)*COUNT>tab2Adapter.getItemCount()){
                                tab2_swipe.finishLoadMore();
                            }else {
                                // New rows are appended to the same list, and the whole list is
                                // then handed to the adapter.
                                arrayList.addAll((ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData());
                                tab2Adapter.addHeaderItem(arrayList);
                            }
                        }else {
                            page -= 1;
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page -= 1;
                        if (getContext() != null)
                            Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                        Log.d(TAG,"initTab2Data刷新数据下载错误");
                    }
                });
            }
        });
    }
    /**
     * Mirrors initTab2Data for tab 3, using tab3limit, page_tab3 and arrayList_tab3; the two tabs
     * share only the service.
     */
    private void initTab3Data() {
        coursewareService.tab3limit(page_tab3,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()&&(response.body().getCode() == 200)) {
                    arrayList_tab3 = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                    // 完成数据
                    initTab3Recycler();
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "数据下载失败", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "initTab3Data数据下载错误");
            }
        });
    }

    public void initTab3Recycler(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        tab3_recycler.setLayoutManager(linearLayoutManager);
        // Tab 3 reuses Tab2Adapter, so both paged tabs render rows the same way and differ only in
        // their data.
        tab3Adapter = new Tab2Adapter(arrayList_tab3);
        tab3_recycler.setAdapter(tab3Adapter);

        //当刷新的时候，和刚进入recycler数据重新显示一次，原数据和新数据拼接
        tab3_swipe.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // 延时2s
                tab3_swipe.finishLoadMore(2000);
                // Raised before the request and lowered in both failure paths below, so a failed
                // page is asked for again on the next pull.
                page_tab3 += 1;
                coursewareService.tab3limit(page_tab3, COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {

                        if(response.isSuccessful()&&(response.body().getCode() == 200)){
                            // Same end-of-data rule as tab 2. For example, page_tab3 at 3 with 15
                            // items shown gives (3-1)*10 = 20 > 15, so loading stops without
                            // appending.
                            if((page_tab3-1)*COUNT>tab3Adapter.getItemCount()){
                                tab3_swipe.finishLoadMore();
                            }else {
                                arrayList_tab3.addAll((ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData());
                                tab3Adapter.addHeaderItem(arrayList_tab3);
                            }
                        }else {
                            page_tab3 -= 1;
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page_tab3 -= 1;
                        if (getContext() != null)
                            Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                        Log.d(TAG,"initTab3Data刷新数据下载错误");
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the search button is registered with this listener, so other ids fall through and
        // do nothing.
        if(v.getId() == R.id.main_search) {  //如果是search按钮
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            // 创建一个新的Intent对象，并将要跳转到的Activity类和当前Activity的上下文传递过去。
            Bundle bundle = new Bundle();  //创建Bundle用于进行参数传递
            // Both values are passed as strings under the keys flag and searchType, which the
            // receiving activity must read under the same names.
            bundle.putString("flag", "cour");
            bundle.putString("searchType", "All");
            intent.putExtras(bundle);    // 将Bundle对象放入Intent中
            startActivity(intent);    // 跳转到指定的Activity
        }

    }

}
