/*
 * Runs a keyword search screen that lists either users, each with a nested list, or courses.
 * Courses come from the full catalogue or from the signed-in user's purchases, as the launching
 * intent decides. Submitting a query resets paging and splits the text into two short search
 * terms. It then fetches the first page for the first term through a Retrofit service and, once
 * results arrive, builds a RecyclerView adapter over a list field and installs a load-more
 * listener. Each load-more advances page for the first term until the adapter holds fewer items
 * than the pages asked for so far would fill, then pages through the second term with page2
 * instead. The lists, counters and terms are fields shared by the submit handler and every
 * callback, and a load-more listener exists only after one of the recycler setups has run.
 */
package com.example.yanmo;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.HaokeRecyclerAdapter;
import com.example.yanmo.adapter.SearchAdapter;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.pojo.YiGouItemPoJo;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener{

    private SearchView searchView;
    /**
     * Courses shown by SearchAdapter in both course modes; cleared on each submit, grown by
     * load-more replies, and scanned by listed() to keep second-term repeats out.
     */
    private ArrayList<Courseware> list=new ArrayList<>();
    /**
     * Entries for the user search; each holds a User and its nested list, and entries whose nested
     * list is empty or starts with null are never added.
     */
    private ArrayList<HaoKeItemPoJo> hklist=new ArrayList<>();
    private TextView delete_tv;
    private ListView search_list;
    private DBHelper dbHelper;
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;
    /**
     * Page size sent with every search request; it is also the factor in the (page - 1) * COUNT
     * test that decides when load-more switches to the second term.
     */
    private static final int COUNT = 10;
    /**
     * Page of the first term; set to 1 on submit, raised before each load-more request and lowered
     * again when that request fails.
     */
    private int page = 1;
    /**
     * Page of the second term; used only by load-more once the first term has run dry, raised
     * after each non-empty reply and put back to 1 after an empty one.
     */
    private int page2 = 1;
    /**
     * First search term, set from the query on submit; the first page and every first-term
     * load-more use it.
     */
    String feild1 = null;
    /**
     * Second search term, set on submit but queried only from load-more.
     */
    String feild2 = null;
    /**
     * "Purchase" limits the course search to the signed-in user's purchases; any other value,
     * including this default, searches all courses. Only the intent extra of the same name changes
     * it.
     */
    String searchType = "All";
    /**
     * Shared by all three recycler setups: each one replaces the recycler's adapter and the
     * load-more listener on this layout's footer.
     */
    SmartRefreshLayout smartRefreshLayout;
    SearchAdapter searchAdapter;
    HaokeRecyclerAdapter haokeRecyclerAdapter;
    RecyclerView recyclerView;

    CoursewareService coursewareService;
    UserService userService;
    PurchaseService purchaseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏顶部的title标题
        getSupportActionBar().hide();
        //显示对应的页面
        setContentView(R.layout.activity_search);
        // initView must run first, since bindData attaches its listener to the SearchView that
        // initView looks up.
        initView();//加载视图
        bindData();//绑定数据
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks up the views, obtains the three Retrofit services and reads the optional searchType
     * extra; with no extras or no such key, searchType stays "All".
     */
    public void initView() {
        smartRefreshLayout = findViewById(R.id.coursearch_smart);
        recyclerView= findViewById(R.id.coursearch_recycler);
        // ClassicsFooter gives the layout its pull-up footer, which drives every load-more below.
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        searchView = findViewById(R.id.main_searchactivity);
        // With the submit button hidden, a search starts from the keyboard's search action; not
        // iconified by default, so the text field is shown open.
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);

        coursewareService = ApiUtils.getCourServicr();
        purchaseService = ApiUtils.getPurchaseService();
        userService = ApiUtils.getUserService();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("searchType") != null) {
                searchType = extras.getString("searchType");
            }
        }
    }

    //实现搜索框的数据绑定
    public void bindData() {
        // onQueryTextSubmit returns true to mark the submit as handled, so SearchView does not
        // also run its default search action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both counters restart, so a new query pages from its start.
                page = 1;
                page2 = 1;
                Bundle extras = getIntent().getExtras();
                // 根据查询文本长度拆分出两个搜索词
                if(query.length()>=4){
                    feild1 = query.substring(0, 2);
                    feild2 = query.substring(2, 4);
                }else if(query.length()==3){
                    feild1 = query.substring(0, 2);
                    feild2 = query.substring(1, 2);
                }else{
                    feild1 = query;
                    feild2 = query;
                }
                // The intent's "flag" extra picks the mode: "user" searches users, any other value
                // searches courses; the extras and this key must be present, as toString is called
                // on the value.
                if(extras.get("flag").toString().equals("user")){
                    bindUserData();
                }else{
                    bindCourDate();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //搜索的数据发生变化时调用

                return true;
            }
        });
    }

    //绑定数据
    public void bindCourDate(){
        // The list field is emptied in place before the request; the recycler is rebuilt only when
        // the reply has hits.
        list.clear();
        
        // 根据searchType决定搜索类型
        if ("Purchase".equals(searchType)) {
            // searchTpye为Purchase，只搜索已购课件
            if(ActivityCollector.getInstance().getUser_2() == null){
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            String username = ActivityCollector.getInstance().getUser_2().getUsername();
            // Only the first term's first page is asked for here; the second term is reached later
            // through load-more.
            purchaseService.likeSelPurchaseLimit(feild1, username, page, COUNT).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d("SearchActivity", "[已购]搜索返回结果: " + response.body().toString());
                        Log.d("SearchActivity", "[已购]搜索返回Data: " + response.body().getData());
                        
                        // A reply whose data is null counts as no hits, which differs from the
                        // error toast for an unsuccessful reply below.
                        if (response.body().getData() == null) {
                            Toast.makeText(SearchActivity.this, "未找到相关课件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        // Round-trips the untyped data through JSON so Gson can rebuild it as
                        // typed objects; dates in the reply are parsed as yyyy-MM-dd.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                        List<YiGouItemPoJo> yiGouList = gson.fromJson(gson.toJson(response.body().getData()), new TypeToken<ArrayList<YiGouItemPoJo>>(){}.getType());
                        Log.d("SearchActivity", "[已购]课件列表大小: " + yiGouList.size());
                        for (int i = 0; i < yiGouList.size(); i++) {
                            Log.d("SearchActivity", "[已购]课件[" + i + "]: " + yiGouList.get(i));
                        }
                        
                        if (yiGouList.size() == 0) {
                            Toast.makeText(SearchActivity.this, "未找到相关课件", Toast.LENGTH_SHORT).show();
                        } else {
                            // 将YiGouItemPoJo转换为Courseware
                            for (YiGouItemPoJo yiGou : yiGouList) {
                                if (yiGou.getCourseware() != null) {
                                    list.add(yiGou.getCourseware());
                                }
                            }
                            // The adapter and purchase load-more listener are set up only once a
                            // non-empty reply arrives.
                            initPurchaseRecycler();
                        }
                    } else {
                        Toast.makeText(SearchActivity.this, "搜索接口错误", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    Log.e("SearchActivity", "[已购]搜索失败: " + t.getMessage());
                    Toast.makeText(SearchActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // searchTpye为All或其他，默认搜索所有课件
            coursewareService.likeSelCour(feild1, page, COUNT).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d("SearchActivity", "搜索返回结果: " + response.body().toString());
                        Log.d("SearchActivity", "搜索返回Data: " + response.body().getData());
                        
                        // 先检查data是否为null
                        if (response.body().getData() == null) {
                            Toast.makeText(SearchActivity.this, "未找到相关课件", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                        List<Courseware> newlist = gson.fromJson(gson.toJson(response.body().getData()), new TypeToken<ArrayList<Courseware>>(){}.getType());
                        Log.d("SearchActivity", "课件列表大小: " + newlist.size());
                        for (int i = 0; i < newlist.size(); i++) {
                            Log.d("SearchActivity", "课件[" + i + "]: " + newlist.get(i));
                        }
                        
                        if (newlist.size() == 0) {
                            Toast.makeText(SearchActivity.this, "未找到相关课件", Toast.LENGTH_SHORT).show();
                        } else {
                            list.addAll(newlist);
                            // initRecycler builds a fresh adapter and load-more listener after
                            // each search with hits.
                            initRecycler();
                        }
                    } else {
                        Toast.makeText(SearchActivity.this, "搜索接口错误", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    Toast.makeText(SearchActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    //绑定数据
    public void bindUserData(){
        hklist.clear();
        // The user search ignores searchType and always searches by the first term.
        userService.likeSelUser(feild1,page,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // A missing body or data stops here with an error toast, leaving hklist empty and
                // the recycler as it was.
                if (response.body() == null || response.body().getData() == null) {
                    Toast.makeText(SearchActivity.this, "搜索接口错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a target type, Gson leaves each element as a LinkedTreeMap, so its
                // fields are read by key.
                ArrayList<LinkedTreeMap<String,Object>> newlist = (ArrayList)response.body().getData();
                System.out.println("+++++++++++++++:user search response:" + response.body().getData());
                for(int i=0;i<newlist.size();i++){
                    HaoKeItemPoJo haoKeItemPoJo = new HaoKeItemPoJo();
                    // The nested user object is re-serialised and parsed by JsonUtil into a
                    // HashMap.
                    HashMap<String,Object> userMap =JsonUtil.getCour(JsonUtil.toJson(newlist.get(i).get("user")));
                    User user_value = new User();
                    // username, url and name must be present, as toString is called on each;
                    // jianjie is optional.
                    user_value.setUsername(userMap.get("username").toString());
                    user_value.setUrl(userMap.get("url").toString());
                    user_value.setName(userMap.get("name").toString());
                    if(userMap.get("jianjie") != null){
                        user_value.setJianjie(userMap.get("jianjie").toString());
                    }
                    haoKeItemPoJo.setUser(user_value);
                    ArrayList<LinkedTreeMap<String, Object>> rlist = (ArrayList<LinkedTreeMap<String, Object>>) newlist.get(i).get("list");
                    haoKeItemPoJo.setList(rlist);
                    // Users whose nested list is empty, or whose first element is null, are left
                    // out.
                    if(rlist.size() == 0){
                        continue;
                    }
                    if(!(rlist.get(0) == null))
                        hklist.add(haoKeItemPoJo);
                }
                //收到结果后绑定数据
                initHaokeRecycler();
            }
            // A failed request shows nothing and keeps the cleared hklist.
            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }
    //初始化数据
    public void initHaokeRecycler(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);

        recyclerView.setLayoutManager(layoutManager);
        // A new adapter per search over hklist, which the load-more replies below keep appending
        // to.
        haokeRecyclerAdapter = new HaokeRecyclerAdapter(hklist);
        recyclerView.setAdapter(haokeRecyclerAdapter);
        
        //设置刷新监听器
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Asks the footer to close after 2000 ms whatever the reply, since only the empty
                // second-term reply below closes it directly.
                smartRefreshLayout.finishLoadMore(2000);
                page++;
                
                userService.likeSelUser(feild1,page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // Switch test: if the pages asked for so far could hold more items than
                        // the adapter shows, the first term has run dry. With COUNT 10 and page
                        // now 2, a first page of 7 users gives 10 > 7, so the second term is asked
                        // and this first-term reply is dropped; a full page of 10 gives 10 > 10,
                        // false, so this reply is used.
                        if ((page - 1) * COUNT > haokeRecyclerAdapter.getItemCount()) {
                            userService.likeSelUser(feild2,page2,COUNT).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if (response.body() == null || response.body().getData() == null || ((List) response.body().getData()).isEmpty()) {
                                        smartRefreshLayout.finishLoadMore();
                                        // Restarting page2 makes a later load fetch the second
                                        // term from its first page again; the username check below
                                        // keeps those users from being added twice.
                                        page2 = 1;
                                    } else {
                                        page2++;
                                        ArrayList<LinkedTreeMap<String,Object>> newlist = (ArrayList)response.body().getData();
                                        for(int i=0;i<newlist.size();i++){
                                            HaoKeItemPoJo haoKeItemPoJo = new HaoKeItemPoJo();
                                            HashMap<String,Object> userMap =JsonUtil.getCour(JsonUtil.toJson(newlist.get(i).get("user")));
                                            User user_value = new User();
                                            user_value.setUsername(userMap.get("username").toString());
                                            user_value.setUrl(userMap.get("url").toString());
                                            user_value.setName(userMap.get("name").toString());
                                            if(userMap.get("jianjie") != null){
                                                user_value.setJianjie(userMap.get("jianjie").toString());
                                            }
                                            haoKeItemPoJo.setUser(user_value);
                                            ArrayList<LinkedTreeMap<String, Object>> rlist = (ArrayList<LinkedTreeMap<String, Object>>) newlist.get(i).get("list");
                                            haoKeItemPoJo.setList(rlist);
                                            if(rlist.size() == 0){
                                                continue;
                                            }
                                            // A user the first term already listed is not added twice.
                                            boolean listed = false;
                                            // Compares usernames with equals against every entry,
                                            // including ones added from earlier second-term pages.
                                            for (HaoKeItemPoJo h : hklist) listed |= h.getUser().getUsername().equals(user_value.getUsername());
                                            if(!(rlist.get(0) == null) && !listed)
                                                hklist.add(haoKeItemPoJo);
                                        }
                                        // Passes the whole hklist, not just the new entries, to
                                        // the adapter.
                                        haokeRecyclerAdapter.addHeaderItem(hklist);
                                    }
                                }

                                // A failed second-term request changes neither counter and leaves
                                // the footer to its timed close.
                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {

                                }
                            });
                        } else {
                            // A reply without body or data ends the load silently; the footer
                            // closes through the 2000 ms delay.
                            if (response.body() == null || response.body().getData() == null) return;
                            ArrayList<LinkedTreeMap<String,Object>> newlist = (ArrayList)response.body().getData();
                            for(int i=0;i<newlist.size();i++){
                                HaoKeItemPoJo haoKeItemPoJo = new HaoKeItemPoJo();
                                HashMap<String,Object> userMap =JsonUtil.getCour(JsonUtil.toJson(newlist.get(i).get("user")));
                                User user_value = new User();
                                user_value.setUsername(userMap.get("username").toString());
                                user_value.setUrl(userMap.get("url").toString());
                                user_value.setName(userMap.get("name").toString());
                                if(userMap.get("jianjie") != null){
                                    user_value.setJianjie(userMap.get("jianjie").toString());
                                }
                                haoKeItemPoJo.setUser(user_value);
                                ArrayList<LinkedTreeMap<String, Object>> rlist = (ArrayList<LinkedTreeMap<String, Object>>) newlist.get(i).get("list");
                                haoKeItemPoJo.setList(rlist);
                                if(rlist.size() == 0){
                                    continue;
                                }
                                // First-term pages are added without the username check.
                                if(!(rlist.get(0) == null))
                                    hklist.add(haoKeItemPoJo);
                            }
                            haokeRecyclerAdapter.addHeaderItem(hklist);

                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        // Stepping page back makes the next load ask for the same first-term page
                        // again.
                        page--; // 请求失败，那就页码-1
                    }
                });
            }
        });
    }
    /**
     * Sets up the course adapter over list and its load-more listener; bindCourDate calls it after
     * each search with hits.
     */
    public void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        //      设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        searchAdapter = new SearchAdapter(list);
        recyclerView.setAdapter(searchAdapter);
        
        // 设置刷新监听器
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // The footer closes once a reply is handled, or after 20000 ms at the latest.
                smartRefreshLayout.finishLoadMore(20000);
                page++;
                // The first term's next page is fetched first; whether its reply is used depends
                // on the switch test below.
                coursewareService.likeSelCour(feild1,page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // 如果还没有数据就请求第二个搜索词
                        if ((page - 1) * COUNT > searchAdapter.getItemCount()) {
                            // With page 3 and 14 courses shown (a full first page and then 4), 20
                            // > 14 means the first term already returned a short page, so the
                            // reply above is dropped and page2 of the second term is fetched.
                            coursewareService.likeSelCour(feild2,page2,COUNT).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if (response.body() == null || response.body().getData() == null || ((List) response.body().getData()).isEmpty()) {
                                        // 如果加载不到数据且此时已经为第二次搜索的话则停止加载
                                        smartRefreshLayout.finishLoadMore();
                                        // page2 returns to 1 so a later load starts the second
                                        // term over; listed() below then skips courses already
                                        // shown.
                                        page2 = 1;
                                    } else {
                                        page2++;
                                        smartRefreshLayout.finishLoadMore();
                                        if (response.body() != null && response.body().getData() != null) {
                                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                            List<Courseware> newlist = gson.fromJson(gson.toJson(response.body().getData()), new TypeToken<ArrayList<Courseware>>(){}.getType());
                                            if (newlist.size() != 0) {
                                                // Only courses whose kid is not yet in list are
                                                // added, so a course found by both terms appears
                                                // once.
                                                for (Courseware c : newlist) if (!listed(c)) list.add(c);
                                                // The adapter receives the whole list each time, not
                                                // just the new courses.
                                                searchAdapter.addHeaderItem(list);
                                            }
                                        }
                                    }
                                }

                                // A failed second-term request leaves both counters as they are;
                                // the footer closes after the 20000 ms delay.
                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {

                                }
                            });
                        } else {
                            smartRefreshLayout.finishLoadMore();
                            if (response.body() != null && response.body().getData() != null) {
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                List<Courseware> newlist = gson.fromJson(gson.toJson(response.body().getData()), new TypeToken<ArrayList<Courseware>>(){}.getType());
                                if (newlist.size() != 0) {
                                    // First-term pages are appended without the listed() check.
                                    list.addAll(newlist);
                                    searchAdapter.addHeaderItem(list);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        smartRefreshLayout.finishLoadMore();
                        // Stepping page back makes the next load retry the same first-term page.
                        page--; // 请求失败，那就页码-1
                    }
                });
            }
        });
    }

    /** Whether the list already holds this course, so that a second-term page adds it only once. */
    private boolean listed(Courseware courseware) {
        // Linear scan comparing kid values with equals: with kids 3 and 5 in list, a course with
        // kid 5 gives true and one with kid 7 gives false. Each course already in list must have a
        // non-null kid.
        for (Courseware c : list) if (c.getKid().equals(courseware.getKid())) return true;
        return false;
    }
    
    /**
     * Purchase counterpart of initRecycler: the same adapter type over list, but every load-more
     * goes to the purchase search with the signed-in username.
     */
    public void initPurchaseRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        //      设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        searchAdapter = new SearchAdapter(list);
        // The username is read once just below and captured by the listener, so every load-more
        // uses the user signed in at setup; getUser_2() must be non-null here, which bindCourDate
        // checks before the first request.
        recyclerView.setAdapter(searchAdapter);
        
        // 获取当前用户名
        String username = ActivityCollector.getInstance().getUser_2().getUsername();
        
        // 设置刷新监听器
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // The footer closes once a reply is handled, or after 20000 ms at the latest.
                smartRefreshLayout.finishLoadMore(20000);
                page++;
                // Unlike the other two listeners, this one needs the first-term reply to succeed
                // with data before the switch test runs; otherwise page is stepped back below.
                purchaseService.likeSelPurchaseLimit(feild1,username,page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            // Same switch test as initRecycler: with page 2 and 6 courses shown,
                            // 10 > 6 sends the request to the second term and drops this reply.
                            if ((page - 1) * COUNT > searchAdapter.getItemCount()) {
                                purchaseService.likeSelPurchaseLimit(feild2,username,page2,COUNT).enqueue(new Callback<Result>() {
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                                            if (((List) response.body().getData()).isEmpty()) {
                                                // 如果加载不到数据且此时已经为第二次搜索的话则停止加载
                                                smartRefreshLayout.finishLoadMore();
                                                // page2 returns to 1 so the second term restarts on
                                                // a later load, with listed() keeping repeats out.
                                                page2 = 1;
                                            } else {
                                                page2++;
                                                smartRefreshLayout.finishLoadMore();
                                                // 处理已购课件数据
                                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                                List<YiGouItemPoJo> yiGouList = gson.fromJson(gson.toJson(response.body().getData()), new TypeToken<ArrayList<YiGouItemPoJo>>(){}.getType());
                                                if (yiGouList.size() != 0) {
                                                    // 将YiGouItemPoJo转换为Courseware
                                                    for (YiGouItemPoJo yiGou : yiGouList) {
                                                        // Skips purchases without a course and courses
                                                        // already in list.
                                                        if (yiGou.getCourseware() != null && !listed(yiGou.getCourseware())) {
                                                            list.add(yiGou.getCourseware());
                                                        }
                                                    }
                                                    searchAdapter.addHeaderItem(list);
                                                }
                                            }
                                        } else {
                                            // An unsuccessful or data-less second-term reply only
                                            // closes the footer; page2 keeps its value.
                                            smartRefreshLayout.finishLoadMore();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {
                                        // A failed second-term request also leaves both counters
                                        // unchanged.
                                        smartRefreshLayout.finishLoadMore();
                                    }
                                });
                            } else {
                                smartRefreshLayout.finishLoadMore();
                                // 处理已购课件数据
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                List<YiGouItemPoJo> yiGouList = gson.fromJson(gson.toJson(response.body().getData()), new TypeToken<ArrayList<YiGouItemPoJo>>(){}.getType());
                                if (yiGouList.size() != 0) {
                                    // 将YiGouItemPoJo转换为Courseware
                                    for (YiGouItemPoJo yiGou : yiGouList) {
                                        // First-term pages add every non-null course, without the
                                        // listed() check.
                                        if (yiGou.getCourseware() != null) {
                                            list.add(yiGou.getCourseware());
                                        }
                                    }
                                    searchAdapter.addHeaderItem(list);
                                }
                            }
                        } else {
                            smartRefreshLayout.finishLoadMore();
                            page--; // 请求返回的数据也不成功，那就页码-1
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        smartRefreshLayout.finishLoadMore();
                        page--; // 请求失败，那就页码-1
                        // Of the three load-more listeners, only this one shows a toast when a
                        // request fails.
                        Toast.makeText(SearchActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * Required by View.OnClickListener; its body is empty, so clicks routed to this activity do
     * nothing.
     */
    @Override
    public void onClick(View v) {

    }

}
