/*
 * Lists courseware search results in a RecyclerView and loads each row's cover image from a cache
 * folder, "image/" under the app's files directory. Each row's title comes from the courseware
 * URL. If the cover is not cached, binding asks MainShowDownFileService to fetch it. A 2-second
 * polling loop on the shared Handler then sets the image once the file appears, and a fresh tag
 * object on each bind stops loops left over from an earlier binding of the same holder. Tapping a
 * row looks up the course's user by kid over Retrofit and starts fetching two related files named
 * from the cover URL. If someone is logged in, it then opens DetailActivity with the user as JSON
 * and the course fields. Every cached file is named from a segment of a URL, so the download and
 * display paths must build names the same way.
 */
package com.example.yanmo.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.example.yanmo.DetailActivity;
import com.example.yanmo.R;
import com.example.yanmo.mapper.UserAndCourService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.MainShowDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHodler>{

    private List<Courseware> courList;
    /**
     * Created with no Looper argument, so it uses the Looper of the thread that constructs the
     * adapter; every polling runnable is posted through this one Handler.
     */
    private Handler handler=new Handler();

    public SearchAdapter(List<Courseware> courList) {
        this.courList = courList;
    }

    /**
     * Filled in onCreateViewHolder, so it is set before any row can be bound or clicked; each
     * holder creation overwrites it with whatever ApiUtils returns.
     */
    private UserAndCourService userAndCourService;

    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.search_cour_item,parent,false);
        ViewHodler viewHodler=new ViewHodler(view);
        userAndCourService = ApiUtils.getUserAndCourService();

        return viewHodler;
    }

    // Polls every 2 seconds until the cover image has been downloaded, then shows it
    private void startRefreshLoop(ViewHodler hodler, Courseware courseware) {
        // This stops once the file exists or the holder is bound again. The image is then set
        // once, on the Looper thread that created handler.
        final Object bound = hodler.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hodler.itemView.getTag() != bound) return; // 已绑定到别的行
                // A courseware whose cover URL is null or empty ends the chain without
                // rescheduling.
                if (courseware.getFmurl()==null || courseware.getFmurl().isEmpty()) return;
                File parent = new File(hodler.itemView.getContext().getFilesDir() + "/image/");
                // Same naming as in onBindViewHolder, so the loop checks the file the download is
                // expected to produce; for example, "a/b/cover.png" maps to files/image/cover.png.
                String courpath = parent + "/" + courseware.getFmurl().substring(courseware.getFmurl().lastIndexOf("/") + 1);
                File file_fm = new File(courpath);
                if (!file_fm.exists()) {
                    // Reschedules instead of looping in place; the new call reads the tag again,
                    // which still equals bound here, so the chain lasts until the file exists or
                    // the holder is rebound.
                    startRefreshLoop(hodler, courseware);
                } else {
                    Uri fmuri = Uri.fromFile(file_fm);
                    hodler.iv_search_cour_item.setImageURI(fmuri);
                }
            }
        }, 2000);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHodler hodler, @SuppressLint("RecyclerView") int position) {
        Courseware courseware=courList.get(position);
        String jianjie=(courseware.getKjexplain()!=null) ? courseware.getKjexplain() : "";
        // Formats with two decimals in the default locale, for example 12.5 becomes "12.50"; a
        // null price shows "0.00".
        String price=(courseware.getPrice()!=null) ? String.format("%.2f", courseware.getPrice()) : "0.00";
        String fmurl=(courseware.getFmurl()!=null) ? courseware.getFmurl() : "";
        String kid = (courseware.getKid() != null) ? courseware.getKid() : "";
        String kjurl=(courseware.getKjurl()!=null) ? courseware.getKjurl() : "";
        String stuName="";
        // The title is the text between the last '_' and the last '.' of kjurl; for example,
        // "kj/abc_Lily.mp4" gives "Lily". If the last '.' comes before the last '_', the title
        // stays empty.
        if (!kjurl.isEmpty() && kjurl.contains("_") && kjurl.contains(".")){
            int stuNameStart=kjurl.lastIndexOf("_");
            int stuNameEnd=kjurl.lastIndexOf(".");
            if (stuNameStart<stuNameEnd && stuNameStart>=0) {
                stuName = kjurl.substring(stuNameStart + 1, stuNameEnd);
            }
        }
        hodler.tv_coursearch_title.setText(stuName);
        hodler.tv_coursearch_jianjie.setText(jianjie);
        // Age is always cleared, so a recycled holder never shows an earlier row's text.
        hodler.tv_coursearch_age.setText("");
        hodler.tv_coursearch_price.setText(price);
        // 每次绑定换一个标记，旧的轮询据此停止
        hodler.itemView.setTag(new Object());
        // Rows without a cover URL return before the image, the polling loop and the click
        // listener are set up.
        if (fmurl.isEmpty()) return;
        File parent = new File(hodler.itemView.getContext().getFilesDir() + "/image/");
        String courpath = parent + "/" + fmurl.substring(fmurl.lastIndexOf("/") + 1);

        File file_fm = new File(courpath);
        // The URL goes to the service under the key "fmurl"; this method does not wait for the
        // download, and the polling loop below picks up the result.
        if (!file_fm.exists()) {
            Intent startIntent = new Intent(hodler.itemView.getContext(), MainShowDownFileService.class);
            //准备数据，用于启动的参数传递
            Bundle bundle = new Bundle();
            bundle.putString("fmurl", fmurl);
            startIntent.putExtras(bundle);
            hodler.itemView.getContext().startService(startIntent);
        } else {
            Uri fmuri = Uri.fromFile(file_fm);
            hodler.iv_search_cour_item.setImageURI(fmuri);
        }
        // Started even when the file already exists; in that case the first tick, 2 seconds later,
        // finds the file, sets the same image again and ends the chain.
        startRefreshLoop(hodler, courseware);
        hodler.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // kid may be an empty string here if the courseware had none; the lookup runs on
                // every click with no caching.
                userAndCourService.selUserByKid(kid).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // Only an HTTP success whose body code is 200 goes on; any other outcome
                        // does nothing visible.
                        if (response.isSuccessful() && response.body().getCode() == 200) {
                            // Both fetches start before the login check below, so they run even
                            // when the detail screen is not opened.
                            getYG(fmurl, hodler);
                            getZY(fmurl, hodler);
                            // The body's data is serialised back to JSON and parsed again, which
                            // turns the untyped data into a User.
                            User user = JsonUtil.fromJson(JsonUtil.toJson(response.body().getData()), User.class);
                            Intent intent = new Intent(view.getContext(), DetailActivity.class);
                            String json = new Gson().toJson(user);
                            intent.putExtra("user", json);
                            // The course fields go into one map, which is wrapped in a
                            // single-element list inside a raw ArrayList, and that list is passed
                            // as the "courmap" extra.
                            Map<String, Object> map = new HashMap<>();
                            map.put("kid", courseware.getKid());
                            map.put("kjurl", courseware.getKjurl());
                            map.put("fmurl", courseware.getFmurl());
                            map.put("putaway", courseware.getPutaway());
                            map.put("kjdate", courseware.getKjdate());
                            map.put("price", courseware.getPrice());
                            map.put("age", courseware.getAge());
                            map.put("kjexplain", courseware.getKjexplain());
                            List<Map<String, Object>> courseMap = new ArrayList<>();
                            courseMap.add(map);
                            ArrayList list = new ArrayList<>();
                            list.add(courseMap);
                            intent.putParcelableArrayListExtra("courmap", list);
                            // Login state is read from the ActivityCollector singleton; with no
                            // user, a toast replaces navigation.
                            if (ActivityCollector.getInstance().getUser_2() == null) {
                                Toast.makeText(view.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                            } else {
                                view.getContext().startActivity(intent);
                            }
                        }
                    }

                    // A failed request is ignored, so the tap appears to do nothing.
                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                    }
                });
            }
        });
    }

    /**
     * Keeps the caller's list reference, not a copy, and redraws every row.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void addHeaderItem(List<Courseware> list){
        courList=list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // courList must not be null, because the constructor and addHeaderItem store whatever they
        // are given.
        return courList.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding only sets their contents.
     */
    public class ViewHodler extends RecyclerView.ViewHolder{
        ImageView iv_search_cour_item;
        TextView tv_coursearch_title,tv_coursearch_age,tv_coursearch_jianjie,tv_coursearch_price;

        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            iv_search_cour_item=itemView.findViewById(R.id.iv_search_cour_item);
            tv_coursearch_title=itemView.findViewById(R.id.tv_coursearch_title);
            tv_coursearch_age=itemView.findViewById(R.id.tv_coursearch_age);
            tv_coursearch_jianjie=itemView.findViewById(R.id.tv_coursearch_jianjie);
            tv_coursearch_price=itemView.findViewById(R.id.tv_coursearch_price);
        }
    }

    /**
     * Uses the same local naming as the display code and skips the request when the file is
     * already cached. mkdir creates only the last folder level, which works because getFilesDir
     * already exists.
     */
    public void getFM(String fmurl,ViewHodler hodler){
        OSS oss= OssClient.getOssClient(hodler.itemView.getContext());
        File parent = new File(hodler.itemView.getContext().getFilesDir() + "/image/");
        if (!parent.exists()){
            parent.mkdir();
        }
        String file=parent+"/"+fmurl.substring(fmurl.lastIndexOf("/")+1);
        File file_fm=new File(file);
        if (!file_fm.exists()) {
            // The object key is the full fmurl, while the local file keeps only its last segment.
            GetObjectRequest getObjectRequest = new GetObjectRequest("meiyi-ym", fmurl);
            oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // The whole object is read into one array sized from the reported length, so
                    // the length is cast to int; a length of 0 or less writes nothing.
                    long length=result.getContentLength();
                    if (length>0){
                        byte[] buffer=new byte[(int) length];
                        int readCount=0;
                        while (readCount<length){
                            try {
                                int read = result.getObjectContent().read(buffer,readCount,(int)length-readCount);
                                // If the stream ends early, the method returns before anything is
                                // written, so the file stays missing and a later call tries again.
                                if (read < 0) return;
                                readCount += read;
                            }catch (Exception e){
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            String file = hodler.itemView.getContext().getFilesDir()+"/image/"+fmurl.substring(fmurl.lastIndexOf("/")+1);
                            FileOutputStream fout_fm=new FileOutputStream(file);
                            fout_fm.write(buffer);
                            fout_fm.flush();
                            fout_fm.close();
                        }catch (Exception e){
                            OSSLog.logInfo(e.toString());
                        }
                    }

                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                }
            });
            // Blocks the calling thread for 2 seconds after the asynchronous request is issued; it
            // does not wait for the callback.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The stem is the part of fmurl between the last '/' and the last '_'; for example,
     * "image/Lily_fm.png" gives "Lily", the key "image/Lily_yugao" and the local file
     * files/image/Lily_yugao. fmurl must have a '_' after its last '/', or substring throws.
     */
    public void getYG(String fmurl,ViewHodler hodler){
        String stuName=fmurl.substring(fmurl.lastIndexOf("/")+1,fmurl.lastIndexOf("_"));
        File file = new File(hodler.itemView.getContext().getFilesDir() + "/image/"+stuName+"_yugao");
        if (!file.exists()){
            OSS oss= OssClient.getOssClient(hodler.itemView.getContext());
            String ygurl="image/"+stuName+"_yugao";//预告文件的链接放入其中
            GetObjectRequest getObjectRequest=new GetObjectRequest("meiyi-ym",ygurl);
            oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length=result.getContentLength();
                    if (length>0){
                        byte[] buffer=new byte[(int) length];
                        int readCount=0;
                        while (readCount<length){
                            try {
                                int read = result.getObjectContent().read(buffer,readCount,(int)length-readCount);
                                if (read < 0) return;
                                readCount += read;
                            }catch (Exception e){
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            // Rebuilds the same path as the existence check above from fmurl, so
                            // both must stay in step.
                            String file = hodler.itemView.getContext().getFilesDir()+"/image/"+fmurl.substring(fmurl.lastIndexOf("/")+1,fmurl.lastIndexOf("_"))+"_yugao";
                            FileOutputStream fout=new FileOutputStream(file);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                        }catch (Exception e){
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                // On failure no file is written, so the next tap on a row with this cover URL
                // requests it again.
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                }
            });
        }
    }

    /**
     * Works like getYG but with the "_zuoye" suffix; for example, "image/Lily_fm.png" gives the
     * key "image/Lily_zuoye". It has the same requirement that fmurl have a '_' after its last
     * '/'.
     */
    public void getZY(String fmurl,ViewHodler hodler){
        String stuName=fmurl.substring(fmurl.lastIndexOf("/")+1,fmurl.lastIndexOf("_"));
        File file = new File(hodler.itemView.getContext().getFilesDir() + "/image/"+stuName+"_zuoye");
        if (!file.exists()) {
            OSS oss= OssClient.getOssClient(hodler.itemView.getContext());
            String zyurl="image/"+stuName+"_zuoye";//作业文件的链接放入其中
            GetObjectRequest getObjectRequest=new GetObjectRequest("meiyi-ym",zyurl);
            oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length=result.getContentLength();
                    if (length>0){
                        byte[] buffer=new byte[(int) length];
                        int readCount=0;
                        while (readCount<length){
                            try {
                                int read = result.getObjectContent().read(buffer,readCount,(int)length-readCount);
                                if (read < 0) return;
                                readCount += read;
                            }catch (Exception e){
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            // Must match the path checked at the top of getZY, or a cached file
                            // would never be recognised.
                            String file = hodler.itemView.getContext().getFilesDir()+"/image/"+fmurl.substring(fmurl.lastIndexOf("/")+1,fmurl.lastIndexOf("_"))+"_zuoye";
                            FileOutputStream fout=new FileOutputStream(file);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                        }catch (Exception e){
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                }
            });
        }
    }
}
