/*
 * Binds course rows. Each entry holds a "user" and a "courseware" value, which onBindViewHolder
 * converts through JsonUtil to show the name, the price and a title cut from kjurl. A cover
 * already cached under files/image is shown at once. Otherwise MainShowDownFileService is started,
 * and on every bind a background thread also runs getFM, which downloads from OSS, caches the file
 * and posts the image if the row tag still matches. Tapping the image queues getYG and getZY for
 * the "_yugao" and "_zuoye" files derived from the cover name, and opens DetailActivity only when
 * ActivityCollector reports a logged-in user.
 */
package com.example.yanmo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.MainShowDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHodler> {
    /**
     * The adapter's own copy of the constructor's entries; addHeaderItem later swaps in the
     * caller's list itself.
     */
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList = new ArrayList<>();
    private final String TAG = "RecyclerAdapter";

    public RecyclerAdapter(ArrayList<LinkedTreeMap<User, Courseware>> arrayList) {
        this.arrayList.addAll(arrayList);
    }

    private Timer timer;
    /**
     * Bound explicitly to the main looper, so runnables posted from OSS callback threads or the
     * getFM worker can touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.recycler_item, parent, false);
        return new RecyclerAdapter.ViewHodler(view);
    }

    private boolean setImage = false;
    private Runnable refreshRunnable;
    private boolean isRunning = true;

    /**
     * Posts one check two seconds later that shows the cached cover if the file exists by then; it
     * is not reposted, returns at once when isRunning is false, and the field keeps only the
     * latest runnable.
     */
    private void startRefreshLoop(ViewHodler holder, HashMap courMap) {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRunning) return;
                String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                String fmurl = courMap.get("fmurl").toString();
                int i = fmurl.lastIndexOf("/");
                String s = dir + courMap.get("fmurl").toString().substring(i + 1);
                File file = new File(s);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    holder.imageView.setImageURI(uri);
                }
            }
        };
        handler.postDelayed(refreshRunnable, 2000);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHodler holder, int position) {
        LinkedTreeMap<User, Courseware> map = arrayList.get(position);
        // The JSON round trip turns Gson's generic map values into a typed User and a plain
        // HashMap for the courseware.
        User user = JsonUtil.fromJson(JsonUtil.toJson(map.get("user")), User.class);
        HashMap courMap = JsonUtil.getCour(JsonUtil.toJson(map.get("courseware")));

        // 用户名
        holder.textView.setText(user.getName());
        // 价格
        holder.tv_price.setText(courMap.get("price").toString().replace("\"", "") + "");
        // 简介
        holder.tv_jianjie.setText(courMap.get("kjurl").toString().substring(
                courMap.get("kjurl").toString().lastIndexOf("_") + 1,
                courMap.get("kjurl").toString().lastIndexOf(".")));
        // 图片
        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
        String fmurl = courMap.get("fmurl").toString();
        int i = fmurl.lastIndexOf("/");
        // The cache name is the part of fmurl after its last slash, the same name getFM and
        // startRefreshLoop compute.
        String s = dir + courMap.get("fmurl").toString().substring(i + 1);
        File file = new File(s);
        // 标记此行的封面，行被重新绑定后旧的下载不再设置到这一行
        holder.itemView.setTag(fmurl);
        
        // 如果文件不存在，交给服务下载
        if (!file.exists()) {
            Intent intent = new Intent(holder.itemView.getContext(), MainShowDownFileService.class);
            Bundle bundle = new Bundle();
            bundle.putString("fmurl", courMap.get("fmurl").toString());
            intent.putExtras(bundle);
            holder.itemView.getContext().startService(intent);
        } else {
            // 文件已存在，直接加载
            Uri uri = Uri.fromFile(file);
            holder.imageView.setImageURI(uri);
        }
        
        // getFM runs on its own thread because it ends with a two-second sleep; when the file is
        // missing, both this thread and the service above may fetch it, and when the file exists
        // getFM returns at its existence check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getFM(courMap.get("fmurl").toString(), holder);
            }
        }).start();

        // 点击图片跳转 DetailActivity
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载预告和作业
                getYG(courMap.get("fmurl").toString(), holder);
                getZY(courMap.get("fmurl").toString(), holder);
                
                Intent intent = new Intent(v.getContext(), DetailActivity.class);
                // The user travels as JSON text; courMap is wrapped twice, in a List inside the
                // ArrayList stored under "courmap", so the receiver must unwrap both levels.
                intent.putExtra("user", new Gson().toJson(user));
                List list = new ArrayList<>();
                list.add(courMap);
                ArrayList listArrayList = new ArrayList<>();
                listArrayList.add(list);
                intent.putParcelableArrayListExtra("courmap", listArrayList);
                
                // Without a logged-in user only a toast is shown and the prepared intent is
                // dropped.
                if (ActivityCollector.getInstance().getUser_2() == null){
                    Toast.makeText(v.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                } else {
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns without downloading when the cached file already exists; otherwise it queues an OSS
     * request, and the write and UI post happen later on the callback thread.
     */
    public void getFM(String filePath, ViewHodler holder) {
        OSS ossClient = OssClient.getOssClient(holder.itemView.getContext());

        // 本地文件路径
        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        // 检查文件是否存在，如果存在则直接返回，避免重复下载
        int index = filePath.lastIndexOf("/");
        String s = dir + filePath.substring(index + 1);
        File file = new File(s);
        if (file.exists()) {
            // 文件已存在，不需要重新下载
            return;
        }

        // The full filePath is the object key, while the cached copy is named only by its last
        // segment.
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", filePath);
        ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.d("start", "开始读取");
                long length = result.getContentLength();
                if (length > 0) {
                    // Reads until the content length is filled, since one read may return fewer
                    // bytes; an early end of stream or an exception is logged and nothing is
                    // written.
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
                        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                        int index = filePath.lastIndexOf("/");
                        String s = dir + filePath.substring(index + 1);
                        FileOutputStream fos = new FileOutputStream(s);
                        fos.write(buffer);

                        // 在主线程更新 UI
                        handler.post(() -> {
                            File imgFile = new File(s);
                            // Compares against the tag set during binding, so a row rebound to
                            // another entry meanwhile keeps its new image.
                            if (imgFile.exists() && filePath.equals(holder.itemView.getTag())) {
                                Uri uri = Uri.fromFile(imgFile);
                                holder.imageView.setImageURI(uri);
                            }
                        });

                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            }
        });

        // 等待异步下载
        try {
            // The sleep does not wait on the download; it only holds the calling thread for two
            // seconds after the request is queued, which is why onBindViewHolder calls this from a
            // new thread.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void addHeaderItem(ArrayList<LinkedTreeMap<User, Courseware>> list) {
        // Unlike the constructor, this keeps the caller's list itself, so later changes to it
        // appear on the next bind; notifyDataSetChanged rebinds every row.
        arrayList = list;
        notifyDataSetChanged();
    }

    /**
     * Inner, non-static holder for the four views of recycler_item, so each holder keeps a
     * reference to its adapter.
     */
    public class ViewHodler extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView, tv_price, tv_jianjie;

        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image);
            textView = itemView.findViewById(R.id.item_text);
            tv_price = itemView.findViewById(R.id.item_price);
            tv_jianjie = itemView.findViewById(R.id.item_jianjie);
        }
    }

    /**
     * Derives the preview name from the cover path, e.g. "image/abc_1.png" gives fmIndex 5,
     * kjIndex 9, "abc" and then "abc_yugao"; the path needs an underscore after its last slash, or
     * substring throws.
     */
    public void getYG(String courUrl, ViewHodler viewHodler) {
        int fmIndex = courUrl.lastIndexOf("/");
        int kjIndex = courUrl.lastIndexOf("_");
        String filePath = courUrl.substring(fmIndex + 1, kjIndex);
        String fileName = filePath + "_yugao";
        String dir = viewHodler.itemView.getContext().getFilesDir() + "/image/";
        File file = new File(dir + fileName);
        if (!file.exists()) {
            OSS ossClient = OssClient.getOssClient(viewHodler.itemView.getContext());
            // The object key is always under "image/", whatever folder the cover came from, and
            // the local copy goes in files/image under the same name.
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", "image/" + fileName);
            ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length = result.getContentLength();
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
                            String dir = viewHodler.itemView.getContext().getFilesDir() + "/image/";
                            int fmIndex = courUrl.lastIndexOf("/");
                            int kjIndex = courUrl.lastIndexOf("_");
                            // Recomputed with the same steps as the existence check, so the saved
                            // file lands where the next tap looks for it.
                            String filePath = courUrl.substring(fmIndex + 1, kjIndex);
                            String fileName = filePath + "_yugao";
                            FileOutputStream fos = new FileOutputStream(dir + fileName);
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
                    // Only logs the local path that was not created; a later tap retries because
                    // the file is still absent.
                    Log.d("RecyclerAdapter", "下载封面图片失败:" + file.getPath());
                }
            });
        }
    }

    /**
     * Same steps as getYG with the "_zuoye" suffix, e.g. "image/abc_1.png" gives "abc_zuoye",
     * fetched from "image/abc_zuoye".
     */
    public void getZY(String courUrl, ViewHodler viewHodler) {
        int fmIndex = courUrl.lastIndexOf("/");
        int kjIndex = courUrl.lastIndexOf("_");
        String filePath = courUrl.substring(fmIndex + 1, kjIndex);
        String fileName = filePath + "_zuoye";
        String dir = viewHodler.itemView.getContext().getFilesDir() + "/image/";
        File file = new File(dir + fileName);
        if (!file.exists()) {
            OSS ossClient = OssClient.getOssClient(viewHodler.itemView.getContext());
            // Only requested when no local copy exists, so a file saved by an earlier tap is not
            // fetched again.
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", "image/" + fileName);
            ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length = result.getContentLength();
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
                            String dir = viewHodler.itemView.getContext().getFilesDir() + "/image/";
                            int fmIndex = courUrl.lastIndexOf("/");
                            int kjIndex = courUrl.lastIndexOf("_");
                            String filePath = courUrl.substring(fmIndex + 1, kjIndex);
                            String fileName = filePath + "_zuoye";
                            FileOutputStream fos = new FileOutputStream(dir + fileName);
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
                    // Failure only logs; the next tap retries because the file is still missing.
                    Log.d("RecyclerAdapter", "下载getZY图片失败:" + file.getPath());
                }
            });
        }
    }
}
