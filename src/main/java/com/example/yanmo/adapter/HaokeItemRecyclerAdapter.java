/*
 * Lists course rows in a RecyclerView and opens DetailActivity on click. Each row binds its name,
 * text, price and cover image from a HashMap<String, String>. Covers are cached in the app files
 * directory under image/, named by the last path segment of "fmurl". On bind, a cached cover is
 * shown at once; otherwise getFM downloads it from OSS on a worker thread while startRefreshLoop
 * polls through the adapter's Handler until the file appears. A fresh view tag per bind ends
 * polling left over from an earlier row on a recycled holder. A click also starts getYG and getZY,
 * which cache two objects whose names come from the same path.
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
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.OssClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HaokeItemRecyclerAdapter extends RecyclerView.Adapter<HaokeItemRecyclerAdapter.ViewHodler> {

    /**
     * Rows are read by the keys "kjurl", "kjexplain", "price" and "fmurl". addHeaderItem replaces
     * the whole list.
     */
    ArrayList<HashMap<String, String>> arrayList;
    User user;
    private OSS oss;
    /**
     * Runs the polling Runnables from startRefreshLoop. Being created without a Looper argument,
     * it posts to the Looper of the thread that builds the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Every polling step checks this flag; once it is false, pending steps return without touching
     * the view.
     */
    private boolean isRunning = true;
    private Runnable refreshRunnable;

    /**
     * Takes a raw ArrayList whose elements are used as HashMap<String, String> rows. user is later
     * serialized to JSON for DetailActivity.
     */
    public HaokeItemRecyclerAdapter(User user, ArrayList arrayList) {

        this.user = user;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item, parent, false);

        ViewHodler hodler = new ViewHodler(view);
        oss = OssClient.getOssClient(view.getContext());

        return hodler;
    }

    /**
     * Re-posts itself every 2000 ms while the cover file is missing. It stops once the file
     * exists, isRunning is false or the holder is bound again, and then sets the image on the
     * given holder.
     */
    private void startRefreshLoop(ViewHodler holder, String fmpath) {
        // This is the tag that onBindViewHolder set just before. Later steps compare it by
        // identity, so any rebind, which installs a new Object, makes them return.
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRunning || holder.itemView.getTag() != bound) {
                    return;
                }
                // 每隔2秒检查一次封面图片是否已下载
                String imageDirPath = holder.itemView.getContext().getFilesDir() + "/image/";
                // For fmurl "image/abc_fm.png" this gives "abc_fm.png", the same name getFM writes
                // to.
                int lastSlashIndex = fmpath.lastIndexOf("/");
                String imageName = fmpath.substring(lastSlashIndex + 1);
                String image_path = imageDirPath + imageName;
                File file = new File(image_path);
                if (!file.exists()) {
                    // Schedules a new step with a fresh 2000 ms delay. That step reads the tag
                    // again, and the tag still matches until the holder is rebound.
                    startRefreshLoop(holder, fmpath);
                } else {
                    Uri uri = Uri.fromFile(file);
                    holder.image_yigou_item.setImageURI(uri);
                }
            }

        }, 2000);
    }

    @Override
    public void onBindViewHolder(@NonNull HaokeItemRecyclerAdapter.ViewHodler holder, int position) {

        // The display name is the text between the last "_" and the last "." of kjurl, so
        // "video/abc_Sketch.mp4" gives "Sketch". A kjurl with no "." after its last "_" makes
        // substring throw.
        holder.yigou_item_name.setText(arrayList.get(position).get("kjurl")
                .substring(arrayList.get(position).get("kjurl").lastIndexOf("_") + 1, arrayList.get(position).get("kjurl").lastIndexOf(".")));
        holder.yigou_item_jianjie.setText(arrayList.get(position).get("kjexplain"));
        // Removes every double-quote character, so a price stored with surrounding quotes, as in a
        // JSON string, shows as 99.
        holder.yigou_item_price.setText(arrayList.get(position).get("price").replace("\"",""));
        String path = arrayList.get(position).get("fmurl");
        // 每次绑定换一个标记，旧的轮询据此停止
        holder.itemView.setTag(new Object());
        // Uses the same file-name rule as getFM and startRefreshLoop, so all three agree on where
        // the cover is stored.
        String imageDirPath = holder.itemView.getContext().getFilesDir() + "/image/";
            int lastSlashIndex = path.lastIndexOf("/");
            String imageName = arrayList.get(position).get("fmurl").toString().substring(lastSlashIndex + 1);
            String image_path = imageDirPath + imageName;
            File file = new File(image_path);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                holder.image_yigou_item.setImageURI(uri);
            }else {
                // Directory creation and the request start on a worker thread. startRefreshLoop
                // sets the image on this thread once the file is there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // position is captured at bind time. getFM sends no request if the cover
                        // file appeared in the meantime.
                        getFM(arrayList.get(position).get("fmurl"),holder);
                    }
                }).start();
                // Polling starts right away on the binding thread, without waiting for the worker
                // thread to finish.
                startRefreshLoop(holder, path);

            }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击之后需要先进入详情界面，这里我们需要传用户信息，判断用户是否登录，然后展示该课程的所有信息

                getYG(arrayList.get(position).get("fmurl"), holder);
                getZY(arrayList.get(position).get("fmurl"), holder);
                // getYG and getZY only queue asynchronous requests, so the activity may start
                // before those files exist.
                Intent intent = new Intent(v.getContext(), DetailActivity.class);
                Gson gson = new Gson();
                String gsonString = gson.toJson(user);

                //从集合中取出目标元素
                List<HashMap<String, String>> temp = new ArrayList<>();
                temp.add(arrayList.get(position));
                ArrayList courmap = new ArrayList<>();
                courmap.add(temp);
                intent.putExtra("user", gsonString);
                intent.putParcelableArrayListExtra("courmap", courmap);
                // The login check uses ActivityCollector's getUser_2(), not the user field. When
                // getUser_2() is null, only a toast is shown and no activity starts.
                if (ActivityCollector.getInstance().getUser_2() == null) {
                    Toast.makeText(v.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();

                } else {
                    v.getContext().startActivity(intent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHodler extends RecyclerView.ViewHolder {

        ImageView image_yigou_item;
        TextView yigou_item_jianjie;
        TextView yigou_item_name;
        TextView yigou_item_price;

        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            image_yigou_item = itemView.findViewById(R.id.yigou_item_image);

            yigou_item_jianjie = itemView.findViewById(R.id.yigou_item_jianjie);
            yigou_item_name = itemView.findViewById(R.id.yigou_item_name);
            yigou_item_price = itemView.findViewById(R.id.yigou_item_price);

        }
    }

    /**
     * Replaces the whole list instead of adding to it, then rebinds every row. Each rebind resets
     * the row tags, which ends earlier polls.
     */
    public void addHeaderItem(ArrayList list) {
        arrayList = list;
        notifyDataSetChanged();
    }

    public void getFM(String path, ViewHodler holder) {

        final OSS ossClient = OssClient.getOssClient(holder.itemView.getContext());
        String downloadPath = holder.itemView.getContext().getFilesDir() + "/image/";
        File file = new File(downloadPath);
        // mkdir creates only the last directory. getFilesDir already exists, so only image/ has to
        // be made.
        if (!file.exists()) {
            file.mkdir();
        }
        String imageName = path.substring(path.lastIndexOf("/") + 1);
        String fileDestPath = downloadPath + imageName;
        // Skips the request when the cover is already cached.
        if (!new File(fileDestPath).exists()){
            ossClient.asyncGetObject(new GetObjectRequest("meiyi-ym", path),
                    new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                        @Override
                        public void onSuccess(GetObjectRequest request, GetObjectResult result) {

                            // The whole object is buffered in one array sized from contentLength.
                            // A length of 0 or less writes nothing.
                            long contentLength = result.getContentLength();
                            if (contentLength > 0) {
                                int readLength = (int) contentLength;
                                byte[] readBytes = new byte[readLength];
                                int readLengthThisTime = 0;
                                // read may return fewer bytes than requested, so the loop moves
                                // the offset forward until the array is full. End of stream or an
                                // exception returns before the write, so a short download leaves
                                // no file.
                                while (readLengthThisTime < contentLength) {
                                    try {
                                        int read = result.getObjectContent().read(readBytes, readLengthThisTime, readLength - readLengthThisTime);
                                        if (read < 0) return;
                                        readLengthThisTime = readLengthThisTime + read;
                                    } catch (Exception e) {
                                        OSSLog.logInfo(e.toString());
                                        return;
                                    }
                                }
                                try {
                                    //将文件保存到本地。
                                    String image = holder.itemView.getContext().getFilesDir() + "/image/";
                                    int lastSlashIndex = path.lastIndexOf("/");
                                    image = image + path.substring(lastSlashIndex + 1);
                                    FileOutputStream outputStream = new FileOutputStream(image);
                                    outputStream.write(readBytes);
                                    // This is the OSS callback thread; startRefreshLoop shows the file.
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (Exception e) {
                                    OSSLog.logInfo(e.toString());
                                }
                            }

                        }

                        // Failures are ignored here. startRefreshLoop keeps polling for this row
                        // until the row is rebound or isRunning becomes false.
                        @Override
                        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        }
                    });
        }
    }

    /**
     * Caches the object "image/<base>_yugao", where base is the fmurl segment between the last "/"
     * and the last "_". For example, "image/abc_fm.png" gives "abc_yugao". The local copy uses the
     * same name under image/. A path with no "_" after its last "/" makes substring throw.
     */
    public void getYG(String path, ViewHodler holder) {
        String filename = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("_"));
        File file = new File(holder.itemView.getContext().getFilesDir() + "/image/" + filename + "_yugao");
        // Requests the object only when it is missing locally, so repeated clicks reuse the cached
        // file.
        if (!file.exists()) {
            final OSS ossClient = OssClient.getOssClient(holder.itemView.getContext());
            ossClient.asyncGetObject(new GetObjectRequest("meiyi-ym", "image/" + filename + "_yugao"),
                    new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                        @Override
                        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                            // Uses the same buffered read-then-write sequence as getFM; only the
                            // object key and the local file name differ.
                            long contentLength = result.getContentLength();
                            if (contentLength > 0) {
                                int readLength = (int) contentLength;
                                byte[] readBytes = new byte[readLength];
                                int readLengthThisTime = 0;
                                while (readLengthThisTime < contentLength) {
                                    try {
                                        int read = result.getObjectContent().read(readBytes, readLengthThisTime, readLength - readLengthThisTime);
                                        if (read < 0) return;
                                        readLengthThisTime = readLengthThisTime + read;
                                    } catch (Exception e) {
                                        OSSLog.logInfo(e.toString());
                                        return;
                                    }
                                }
                                try {
                                    //将文件保存到本地。
                                    String image = holder.itemView.getContext().getFilesDir() + "/image/";

                                    image = image + path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("_")) + "_yugao";


                                    FileOutputStream outputStream = new FileOutputStream(image);
                                    outputStream.write(readBytes);

                                    outputStream.flush();
                                    outputStream.close();
                                } catch (Exception e) {
                                    OSSLog.logInfo(e.toString());
                                }
                            }

                        }

                        @Override
                        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                            // file is the local target path, taken from the enclosing method for
                            // the log message.
                            Log.d("TAG", "下载封面图片失败:" + file.getPath());
                        }


                    });
        }

    }
    /**
     * Same as getYG but with the "_zuoye" suffix. Both run each time a row is clicked.
     */
    public void getZY(String path, ViewHodler holder) {
        String filename = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("_"));
        File file = new File(holder.itemView.getContext().getFilesDir() + "/image/" + filename + "_zuoye");
        if (!file.exists()) {

            final OSS ossClient = OssClient.getOssClient(holder.itemView.getContext());
            ossClient.asyncGetObject(new GetObjectRequest("meiyi-ym", "image/" + filename + "_zuoye"),
                    new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                        @Override
                        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                            long contentLength = result.getContentLength();
                            if (contentLength > 0) {
                                int readLength = (int) contentLength;
                                byte[] readBytes = new byte[readLength];
                                int readLengthThisTime = 0;
                                while (readLengthThisTime < contentLength) {
                                    try {
                                        int read = result.getObjectContent().read(readBytes, readLengthThisTime, readLength - readLengthThisTime);
                                        if (read < 0) return;
                                        readLengthThisTime = readLengthThisTime + read;
                                    } catch (Exception e) {
                                        OSSLog.logInfo(e.toString());
                                        return;
                                    }
                                }
                                try {
                                    //将文件保存到本地。
                                    String image = holder.itemView.getContext().getFilesDir() + "/image/";

                                    image = image + path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("_")) + "_zuoye";


                                    FileOutputStream outputStream = new FileOutputStream(image);
                                    outputStream.write(readBytes);

                                    outputStream.flush();
                                    outputStream.close();
                                } catch (Exception e) {
                                    OSSLog.logInfo(e.toString());
                                }
                            }

                        }

                        @Override
                        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                            Log.d("TAG", "下载getZY图片失败:" + file.getPath());
                        }


                    });
        }
    }
}
