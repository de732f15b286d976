/*
 * Lists purchases in a RecyclerView. Each bound row asks the purchase service for courseware and
 * user details by courseware id, fills in the name, description and price, and shows a cover image
 * stored under the app's files directory in image/. When the cover is missing, getFM fetches it
 * from OSS and startRefreshLoop checks every two seconds until the file appears. On every bind the
 * view tag is set to that row's own map, and both the network reply and the polling loop check it.
 * Tapping a filled row starts the trailer and homework downloads, then opens DetailActivity if a
 * user is logged in.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.pojo.Purchase;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YigouAdapter extends RecyclerView.Adapter<YigouAdapter.ViewHodler> {

    /**
     * Backing rows. addHeaderItem replaces the whole list, and its size is the item count.
     */
    private List<Purchase> list;
    /**
     * Set each time onCreateViewHolder runs. RecyclerView creates a holder before binding it, so
     * onBindViewHolder finds this already set.
     */
    private PurchaseService purchaseService;
    /**
     * Tied to the looper of the thread that constructs the adapter. It runs the polling retries
     * and the cover-failure toast.
     */
    private Handler handler = new Handler();

    public YigouAdapter(List<Purchase> list) {
        this.list = list;
    }

    @Override
    public YigouAdapter.ViewHodler onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item, parent, false);
        ViewHodler hodler = new ViewHodler(view);

        purchaseService = ApiUtils.getPurchaseService();

        return hodler;
    }

    /**
     * 每隔2秒检查封面图片是否已下载，下载完成后显示
     */
    private void startRefreshLoop(ViewHodler holder, HashMap courMap) {
        // Captures the row's binding at scheduling time. Each retry compares it by identity, and
        // once the holder is rebound to another row the loop stops for the old one.
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.itemView.getTag() != bound) return; // 已绑定到别的行
                // The local name is the part of fmurl after its last slash, e.g. image/abc_fm.jpg
                // gives <filesDir>/image/abc_fm.jpg. With no slash, lastIndexOf is -1 and the
                // whole string is used.
                String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
                //截取路径中的文件名
                int lastIndexOf = courMap.get("fmurl").toString().lastIndexOf("/");
                String myPath = basePath + courMap.get("fmurl").toString().substring(lastIndexOf + 1);
                File file = new File(myPath ); //本地封面图片文件

                // The file is not written yet, so schedule the next check in two seconds. The loop
                // lasts until the file exists or the row is rebound.
                if(!file.exists()){
                    startRefreshLoop(holder, courMap);
                }else{
                    Uri uri = Uri.fromFile(file);
                    holder.image_yigou_item.setImageURI(uri);
                }
            }
        }, 2000); //每次间隔2s
    }


    @Override
    public void onBindViewHolder(ViewHodler holder, int position) {
        // Round-trips the Purchase through JSON into a map so fields are read by key. kjid must be
        // present, or toString on the null value throws.
        final HashMap cour = JsonUtil.getCour(JsonUtil.toJson(list.get(position)));
        // 标记此行的绑定，行被重新绑定后旧的回复不再填这一行
        holder.itemView.setTag(cour);

        // Sends one request per bind. Scrolling back to a row rebinds it and sends the request
        // again, since replies are not kept.
        purchaseService.selItemBykjid(cour.get("kjid").toString())
                .enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // Uses an identity check against the map created in this bind. A recycled
                        // holder carries a newer map as its tag, so a late reply is dropped.
                        // Non-2xx responses are ignored without a message.
                        if (response.isSuccessful() && holder.itemView.getTag() == cour) {
                            // Only code 200 fills the row. Other codes leave the views as the
                            // holder's previous binding left them.
                            if (response.body().getCode() == 200) {
                                // Gson gives data as a LinkedTreeMap. Its courseware and user
                                // entries are serialized again to JSON to turn them into a map and
                                // a User.
                                LinkedTreeMap yigouLTM = (LinkedTreeMap) response.body().getData();
                                final HashMap courMap = JsonUtil.getCour(JsonUtil.toJson(yigouLTM.get("courseware")));
                                final User user = JsonUtil.fromJson(JsonUtil.toJson(yigouLTM.get("user")), User.class);

                                holder.yigou_item_name.setText(user.getName());
                                holder.yigou_item_jianjie.setText(courMap.get("kjexplain").toString());
                                // Strips double quotes from the price's string form, so a value
                                // that prints as "9.90" shows as 9.90.
                                holder.yigou_item_price.setText(courMap.get("price").toString().replace("\"", ""));

                                String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
                                //截取路径中的文件名
                                int lastIndexOf = courMap.get("fmurl").toString().lastIndexOf("/");
                                String myPath = basePath + courMap.get("fmurl").toString().substring(lastIndexOf + 1);
                                File file = new File(myPath ); //本地封面图片文件

                                // Starts the download and the polling loop together. The loop sets
                                // the image once getFM has written the file.
                                if(!file.exists()){
                                    getFM(courMap.get("fmurl").toString(), holder);
                                    startRefreshLoop(holder, courMap);
                                }
                                // Set in both cases. When the file already exists, this is the
                                // only place the cover is shown.
                                Uri uri = Uri.fromFile(file);
                                holder.image_yigou_item.setImageURI(uri);

                                //点击跳转界面
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        //获取未加密预告和作业视频，保存本地
                                        getYG(courMap.get("fmurl").toString(), holder);
                                        getZY(courMap.get("fmurl").toString(), holder);

                                        // Both downloads start before the login check, so they run
                                        // even when the detail screen is not opened.
                                        Intent intent = new Intent(view.getContext(), DetailActivity.class);
                                        // The user goes in as JSON. The courseware map is wrapped
                                        // twice, a list inside a list, so reading the extra back
                                        // means unwrapping both levels.
                                        intent.putExtra("user", new Gson().toJson(user));
                                        List<HashMap> courList = new ArrayList<>();
                                        courList.add(courMap);
                                        ArrayList cour = new ArrayList<>();
                                        cour.add(courList);
                                        intent.putParcelableArrayListExtra("courmap", cour);

                                        // A null result is treated as not logged in; after the
                                        // toast the intent is not started.
                                        if(ActivityCollector.getInstance().getUser_2() == null) {
                                            Toast.makeText(view.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                                        }else {
                                            view.getContext().startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        // Any transport failure only shows a toast, and the row stays unfilled.
                        Toast.makeText(holder.itemView.getContext(), "子项数据获取错误！", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Keeps the given list reference as is, without copying, then redraws every row.
     */
    public void addHeaderItem(List<Purchase> arrayList) {
        list = arrayList;
        notifyDataSetChanged();
    }

    //下载封面图片，保存本地
    public void getFM(String bucketFM, ViewHodler holder){
        // bucketFM is the full object key in a fixed bucket. The local file name is the key's last
        // path segment.
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());

        String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
        File file = new File(basePath ); //保存图片的文件夹

        // mkdir creates only this last directory level. The files directory above it is provided
        // by Android.
        if(!file.exists()){
            file.mkdir(); //建立保存图片的文件夹
        }

        //截取路径中的文件名
        int lastIndexOf = bucketFM.lastIndexOf("/");
        String myPath = basePath + bucketFM.substring(lastIndexOf + 1);
        File file1 = new File(myPath); //保存图片的文件

        // The object is requested only when no local copy exists.
        if(!file1.exists()){
            //创建Oss异步请求对象 GetObjectRequest获得OSS文件的请求 object传入文件路径
            GetObjectRequest request = new GetObjectRequest("meiyi-ym", bucketFM);
            //异步请求
            oss.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                    //获取输入流
                    long length = result.getContentLength();
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // read may return fewer bytes than asked, so loop until the buffer is
                        // full. End of stream or an exception before that abandons the download
                        // with no file written, and polling keeps waiting.
                        while (readCount < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                if (read < 0) return;
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            // Rebuilds the same path from bucketFM that the caller checked, so the
                            // polling loop finds this file.
                            String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取路径中的文件名
                            int lastIndexOf = bucketFM.lastIndexOf("/");
                            String myPath = basePath + bucketFM.substring(lastIndexOf + 1);
                            //建立文件流
                            FileOutputStream fos = new FileOutputStream(myPath);
                            //将内容写入文件
                            fos.write(buffer);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Posted through the adapter's handler, so the toast runs on that handler's
                    // looper rather than on the thread calling onFailure.
                    handler.post(() -> Toast.makeText(holder.itemView.getContext(), "下载图片失败", Toast.LENGTH_SHORT).show());
                }
            });
        }
    }

    //下载未加密预告片
    public void getYG(String bucketFM, ViewHodler holder){

        // The name is the text between the last slash and the last underscore of the cover key:
        // image/abc_fm.jpg gives abc, so the local file and the object key both end in abc_yugao.
        // The key needs an underscore after its last slash, or substring throws.
        int lastIndexOf1 = bucketFM.lastIndexOf("/");
        int lastIndexOf2 = bucketFM.lastIndexOf("_");
        String ygMc = bucketFM.substring(lastIndexOf1 + 1, lastIndexOf2);

        String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
        //预告视频的本地文件
        File file = new File(basePath + ygMc + "_yugao" );
        // Downloads only when the file is absent. The remote key mirrors the local name under
        // image/.
        if(!file.exists()){
            //连接OSS
            OSS oss = OssClient.getOssClient(holder.itemView.getContext());
            //创建Oss异步请求对象 GetObjectRequest获得OSS文件的请求 object传入文件路径

            GetObjectRequest request = new GetObjectRequest("meiyi-ym", "image/" + ygMc + "_yugao");
            //异步请求
            oss.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                    //获取输入流
                    long length = result.getContentLength();
                    // Same full-buffer read as the cover download. A short or failed read leaves
                    // no local file, so the next click requests it again.
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        while (readCount < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                if (read < 0) return;
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {

                            String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取路径中的文件名
                            int lastIndexOf = bucketFM.lastIndexOf("/");
                            int lastIndexOf2 = bucketFM.lastIndexOf("_");
                            // The same <filesDir>/image/<name>_yugao path computed before the
                            // request.
                            String myPath = basePath + bucketFM.substring(lastIndexOf + 1, lastIndexOf2) + "_yugao";
                            //建立文件流
                            FileOutputStream fos = new FileOutputStream(myPath);
                            //将内容写入文件
                            fos.write(buffer);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Failure is only logged, with the local path; the user sees nothing.
                    Log.d("TAG", "下载封面图片失败:" + file.getPath());
                }
            });
        }
    }

    //下载作业视频
    public void getZY(String bucketFM, ViewHodler holder){
        // Same naming rule as getYG with suffix _zuoye: image/abc_fm.jpg maps to
        // <filesDir>/image/abc_zuoye and object key image/abc_zuoye.
        int lastIndexOf1 = bucketFM.lastIndexOf("/");
        int lastIndexOf2 = bucketFM.lastIndexOf("_");
        String ygMc = bucketFM.substring(lastIndexOf1 + 1, lastIndexOf2);

        String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
        //作业视频的本地文件
        File file = new File(basePath + ygMc + "_zuoye" );
        if(!file.exists()){
            //连接OSS
            OSS oss = OssClient.getOssClient(holder.itemView.getContext());
            //创建Oss异步请求对象 GetObjectRequest获得OSS文件的请求 object传入文件路径
            GetObjectRequest request = new GetObjectRequest("meiyi-ym", "image/" + ygMc + "_zuoye");
            //异步请求
            oss.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                    //获取输入流
                    long length = result.getContentLength();
                    // Read-and-write steps match getYG. An incomplete read writes nothing, and the
                    // file is requested again on the next click.
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        while (readCount < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                if (read < 0) return;
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {

                            String basePath = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取路径中的文件名
                            int lastIndexOf = bucketFM.lastIndexOf("/");
                            int lastIndexOf2 = bucketFM.lastIndexOf("_");
                            // Must match the name checked before the request, or later clicks
                            // would download again.
                            String myPath = basePath + bucketFM.substring(lastIndexOf + 1, lastIndexOf2) + "_zuoye";
                            //建立文件流
                            FileOutputStream fos = new FileOutputStream(myPath);
                            //将内容写入文件
                            fos.write(buffer);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Only logged, with the local path.
                    Log.d("TAG", "下载getZY图片失败:" + file.getPath());
                }
            });
        }
    }

    /**
     * Finds the four row views once per inflated layout, so binds reuse them instead of calling
     * findViewById again.
     */
    public class ViewHodler extends RecyclerView.ViewHolder {

        ImageView image_yigou_item;
        TextView yigou_item_jianjie;
        TextView yigou_item_name;
        TextView yigou_item_price;

        public ViewHodler(View itemView) {
            super(itemView);
            image_yigou_item = (ImageView) itemView.findViewById(R.id.yigou_item_image);
            yigou_item_jianjie = (TextView) itemView.findViewById(R.id.yigou_item_jianjie);
            yigou_item_name = (TextView) itemView.findViewById(R.id.yigou_item_name);
            yigou_item_price = (TextView) itemView.findViewById(R.id.yigou_item_price);
        }
    }
}
