/*
 * Fills each row from a list of maps by turning each row's "user" and "courseware" entries into a
 * User and a course map, and shows a cover image cached in the app's files directory under image/.
 * When the cover file is missing, onBindViewHolder starts getFM on a new thread and starts
 * startRefreshLoop, which polls through the shared Handler until the file appears. The row's tag
 * marks which bind a poll belongs to. Clicking a row while logged in starts downloads of two more
 * images through getYG and getZY, then opens DetailActivity with the user as JSON and the course
 * map nested in a list.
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
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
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

/**
 * 显示已购的RecyclerView的适配器
 */
public class Tab2Adapter extends RecyclerView.Adapter<Tab2Adapter.ViewHodler> {
    /**
     * Created when the adapter is constructed, so every poll posted by startRefreshLoop runs on
     * that thread's looper; the tag check is the only thing that stops a poll.
     */
    private Handler handler = new Handler();
    private final String TAG="Tab2Adapter";
    /**
     * Each row map is read with the string keys "user" and "courseware"; addHeaderItem replaces
     * the whole list.
     */
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList;
    /**
     * Overwritten on every bind, so it holds whichever row was bound last; the click handler
     * re-reads its row from arrayList for that reason.
     */
    private User user;
    /**
     * Also overwritten per bind; the same newly parsed map is stored as the row's tag, and polls
     * compare against it by reference.
     */
    private HashMap courMap;
    /**
     * 每隔2秒检查一次封面文件，存在后显示到页面上
     */
    private void startRefreshLoop(final ViewHodler holder, final HashMap courMap) {
        // Reposts itself every 2000 ms with no retry limit until the cover file exists, and only
        // then sets the image. It stops once the holder is bound again.
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A reference comparison: each bind stores a newly parsed map as the tag, so a
                // poll left over from an earlier bind of this holder returns here without setting
                // an old cover.
                if (holder.itemView.getTag() != bound) return; // 已绑定到别的行
                String mImagePath_big = holder.itemView.getContext().getFilesDir() + "/image/";
                // The local file name is the part of fmurl after its last slash, e.g. "a/b/c.jpg"
                // gives index 3 and name "c.jpg"; with no slash the index is -1 and the whole
                // string is used.
                int startIndex = (courMap.get("fmurl").toString()).lastIndexOf("/");
                //拿到其名子.jpg
                String Name = (courMap.get("fmurl").toString()).substring(startIndex + 1);
                mImagePath_big = mImagePath_big + Name;
                File pcFile = new File(mImagePath_big);
                //重新检查pcFile的状态
                if(!pcFile.exists()){
                    // The new poll captures the tag again, and the check above has just confirmed
                    // it is still this bind's tag.
                    startRefreshLoop(holder,courMap);
                }else{
                    Uri uri = Uri.fromFile(new File(mImagePath_big));
                    holder.image_yigou_item.setImageURI(uri);

                }
            }
        }, 2000);
    }
    public Tab2Adapter(ArrayList<LinkedTreeMap<User, Courseware>> arrayList) {
        this.arrayList = arrayList;
    }
    @NonNull
    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item,parent,false);
        return new ViewHodler(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHodler holder,int position) {
        //利用gson的toJson() 将取出的LinkedTreeMap<User,Courseware>转变为Json,再利用gson的fromJson()转变为对象
        // 将json串转为User对象
         user = JsonUtil.fromJson(JsonUtil.toJson(arrayList.get(position).get("user")), User.class);
        // 将课件的json串转为map对象
        String coursewareJson = JsonUtil.toJson(arrayList.get(position).get("courseware"));
        System.out.println("tab2:"+coursewareJson);
        courMap = JsonUtil.getCour(coursewareJson);
        // 标记此行的绑定，行被重新绑定后旧的轮询不再设置封面
        holder.itemView.setTag(courMap);
        //在布局文件中填充控件的信息
        holder.yigou_item_name.setText(user.getName());
        // Both "kjexplain" and "price" must be present in the map; a missing key makes toString
        // throw on null.
        holder.yigou_item_jianjie.setText(courMap.get("kjexplain").toString());
        // Strips double quotes, so a value whose string form is "30" wrapped in quotes shows as
        // 30; Tab3Adapter shows the price unchanged.
        holder.yigou_item_price.setText(courMap.get("price").toString().replace("\"", ""));
        //获取封面，使用线程操作
        String mImagePath_big =  holder.itemView.getContext().getFilesDir()+ "/image/";
        // Uses the same name rule as startRefreshLoop and getFM; all three must agree, or the poll
        // never finds the file getFM writes.
        int startIndex = (courMap.get("fmurl").toString()).lastIndexOf("/");
        //拿到其名子.jpg
        String Name = (courMap.get("fmurl").toString()).substring(startIndex + 1);
        mImagePath_big = mImagePath_big + Name;
        File file = new File(mImagePath_big);
        // Work starts only when the file is missing: getFM runs on a new thread while the poll
        // starts at the same time, and the first poll that sees the file sets the image.
        if (!file.exists()) {
            final String fmurl = courMap.get("fmurl").toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The holder is passed only so getFM can get a Context; getFM never touches
                    // the holder's views.
                    getFM(fmurl,holder);
                }
            }).start();
            startRefreshLoop(holder, courMap);
        }
        //第二次进来执行，文件已经生成，直接显示到页面上
        Uri uri = Uri.fromFile(file);
        // This runs even when the file is still absent; startRefreshLoop sets the image on this
        // thread once the file is written.
        holder.image_yigou_item.setImageURI(uri);

        //条目点击事件,同时下载预告和作业图片
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null from getUser_2 counts as not logged in; then no downloads start and no
                // activity opens.
                if (ActivityCollector.getInstance().getUser_2()==null) {
                    Toast.makeText(v.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                } else {
                    // Re-parses the row at the position captured when this listener was created,
                    // because the user and courMap fields may now belong to another row.
                    User user1 = JsonUtil.fromJson(JsonUtil.toJson(arrayList.get(position).get("user")), User.class);
                    // 将课件的json串转为map对象
                    String coursewareJson1 = JsonUtil.toJson(arrayList.get(position).get("courseware"));
                    HashMap courMap1 = JsonUtil.getCour(coursewareJson1);
                    // Both calls only start asynchronous downloads and return at once, so
                    // DetailActivity opens without waiting for the files.
                    getYG(courMap1.get("fmurl").toString(),holder);
                    getZY(courMap1.get("fmurl").toString(),holder);
                    //开启新activity,把数据带过去
                    Intent intent = new Intent(v.getContext(), DetailActivity.class);
                    //利用Gson将对象变为Json字符串，然后将json字符串传递到新的activity
                    String userinfo = new Gson().toJson(user1);
                    intent.putExtra("user",userinfo);
                    //准备intent.putParcelableArrayListExtra第二个参数
                    List<HashMap<String, String>> list0 = new ArrayList<HashMap<String, String>>();
                    list0.add(courMap1);
                    ArrayList arrayList=new ArrayList<>();
                    arrayList.add(list0);
                    intent.putParcelableArrayListExtra("courmap", arrayList );
                    v.getContext().startActivity(intent);
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        return arrayList.size();
    }
    /**
     * Replaces the whole list instead of appending to it, then redraws every row.
     */
    public void addHeaderItem(ArrayList<LinkedTreeMap<User, Courseware>> arrayList){
        this.arrayList=arrayList;
        notifyDataSetChanged();
    }

    /**
     * Downloads the object named by key and saves it in files/image/ under the key's last path
     * segment, the same name onBindViewHolder checks for.
     */
    public void getFM(String key, ViewHodler holder) {
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", key);
        String mImagePath_big =  holder.itemView.getContext().getFilesDir()+ "/image/";
        File file0 = new File(mImagePath_big);
        // mkdir creates only this one level, which is enough because getFilesDir already exists.
        if (!file0.exists()) {
            file0.mkdir();
        }
        int startIndex = key.lastIndexOf("/");
        //拿到其名子.jpg
        String Name0 = key.substring(startIndex + 1);
        mImagePath_big = mImagePath_big + Name0;
        File file = new File(mImagePath_big);
        // Checked again because the file may have been written since onBindViewHolder last looked.
        if (!file.exists()) {
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // 请求成功
                    long inputSteamLength = result.getContentLength();
                    byte[] data_buf;
                    // A content length of zero or less returns without writing, so no file appears
                    // and the poll keeps waiting.
                    if (inputSteamLength > 0) {
                        // The buffer is sized to the declared length and filled by repeated reads,
                        // because a single read may return fewer bytes; e.g. 5000 bytes read as
                        // 4096 and then 904 ends with POSITION 5000.
                        data_buf = new byte[(int) inputSteamLength];
                        int POSITION = 0;
                        while (POSITION < inputSteamLength) {
                            try {
                                int read_once_length = result.getObjectContent().read(data_buf, POSITION, (int) inputSteamLength - POSITION);
                                // If the stream ends before the buffer is full, the download is
                                // abandoned and no partial file is written.
                                if (read_once_length < 0) return;
                                POSITION = POSITION + read_once_length;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    try {
                        String mImagePath_big2 =  holder.itemView.getContext().getFilesDir()+ "/image/";
                        int startIndex = key.lastIndexOf("/");
                        //拿到其名子.jpg
                        String Name = key.substring(startIndex + 1);
                        mImagePath_big2 = mImagePath_big2 + Name;
                        // Writes to the path the name rule in startRefreshLoop produces, which is
                        // how the poll finds the file.
                        FileOutputStream out = new FileOutputStream(mImagePath_big2);
                        out.write(data_buf);
                        // This is the OSS callback thread; startRefreshLoop shows the file.
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Only logs; with no file written, a poll started for this row keeps
                    // rescheduling every 2 s until the row is bound again.
                    Log.d(TAG, "下载封面图片失败:" + file.getPath());
                }
            });
        }
    }

    /**
     * Derives a second name from the cover key: the text between the last slash and the last
     * underscore, followed by "_yugao". For "x/123_45.jpg", indices 1 and 5 give "123" and the
     * name "123_yugao". A key without an underscore gives endIndex -1, and substring throws.
     */
    public void getYG(String key, ViewHodler holder) {
        //获取到字符串是 1651825148185_535 想要的是 1651825148185
        int startIndex = key.lastIndexOf("/");
        int endIndex = key.lastIndexOf("_");
        String userId = key.substring(startIndex + 1, endIndex);
        String image_yg_path = userId + "_yugao";
        String mImagePath_big = holder.itemView.getContext().getFilesDir() + "/image/";
        mImagePath_big = mImagePath_big + image_yg_path;
        File file = new File(mImagePath_big);
        // The request is skipped when the file is already cached, so repeated clicks download it
        // only once.
        if (!file.exists()) {
            OSS oss = OssClient.getOssClient(holder.itemView.getContext());
            // The remote key is the local name with an "image/" prefix, while the local file sits
            // directly in files/image/.
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", "image/" + image_yg_path);
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // 请求成功
                    long inputSteamLength = result.getContentLength();
                    byte[] data_buf;
                    // Same read-everything-then-write logic as getFM: a short stream, a read error
                    // or a non-positive length returns with no file written.
                    if (inputSteamLength > 0) {
                        data_buf = new byte[(int) inputSteamLength];
                        int POSITION = 0;
                        while (POSITION < inputSteamLength) {
                            try {
                                int read_once_length = result.getObjectContent().read(data_buf, POSITION, (int) inputSteamLength - POSITION);
                                if (read_once_length < 0) return;
                                POSITION = POSITION + read_once_length;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    try {
                        // Rebuilds the name from key exactly as it was built before the request;
                        // the two must stay in step.
                        String mImagePath_big2 =  holder.itemView.getContext().getFilesDir()+ "/image/";
                        int startIndex = key.lastIndexOf("/");
                        int endIndex=key.lastIndexOf("_");
                        //拿到其名子
                        String Name = key.substring(startIndex + 1, endIndex);
                        mImagePath_big2 = mImagePath_big2 + Name+"_yugao";
                        System.out.println("+++++++++++++++封面图片地址:"+mImagePath_big2);
                        FileOutputStream out = new FileOutputStream(mImagePath_big2);
                        out.write(data_buf);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Only logs; nothing retries here, but the next click on the row tries again
                    // because the file is still absent.
                    Log.d(TAG, "下载封面图片失败:" + file.getPath());
                }
            });
        }

    }

    /**
     * Mirrors getYG with the suffix "_zuoye" and the same underscore rule, e.g. "x/123_45.jpg"
     * gives both the local name and the remote name "123_zuoye".
     */
    public void getZY(String key, ViewHodler holder) {
        //获取到字符串是 1651825148185_535 想要的是 1651825148185
        int startIndex = key.lastIndexOf("/");
        int endIndex = key.lastIndexOf("_");
        String userId = key.substring(startIndex + 1, endIndex);
        String image_zy_path = userId + "_zuoye";
        String mImagePath_big = holder.itemView.getContext().getFilesDir() + "/image/";
        mImagePath_big = mImagePath_big + image_zy_path;
        File file = new File(mImagePath_big);
        if (!file.exists()) {
            OSS oss = OssClient.getOssClient(holder.itemView.getContext());
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", "image/" + image_zy_path);
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // 请求成功
                    long inputSteamLength = result.getContentLength();
                    byte[] data_buf;
                    if (inputSteamLength > 0) {
                        data_buf = new byte[(int) inputSteamLength];
                        int POSITION = 0;
                        while (POSITION < inputSteamLength) {
                            try {
                                int read_once_length = result.getObjectContent().read(data_buf, POSITION, (int) inputSteamLength - POSITION);
                                if (read_once_length < 0) return;
                                POSITION = POSITION + read_once_length;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    try {
                        // Must produce the same name that was computed before the request.
                        String mImagePath_big2 =  holder.itemView.getContext().getFilesDir()+ "/image/";
                        int startIndex = key.lastIndexOf("/");
                        int endIndex=key.lastIndexOf("_");
                        //拿到其名子
                        String Name = key.substring(startIndex + 1, endIndex);
                        mImagePath_big2 = mImagePath_big2 + Name+"_zuoye";
                        FileOutputStream out = new FileOutputStream(mImagePath_big2);
                        out.write(data_buf);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Only logs; the next click retries because the file is still missing.
                    Log.d(TAG, "下载getZY图片失败:" + file.getPath());
                }
            });
        }
    }

    /**
     * Looks up the row's four views once, when the holder is created, so each bind only sets their
     * contents.
     */
    public class ViewHodler extends RecyclerView.ViewHolder{
        ImageView image_yigou_item;
        TextView yigou_item_name,yigou_item_jianjie,yigou_item_price;

        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            image_yigou_item=itemView.findViewById(R.id.yigou_item_image);
            yigou_item_jianjie=itemView.findViewById(R.id.yigou_item_jianjie);
            yigou_item_name=itemView.findViewById(R.id.yigou_item_name);
            yigou_item_price=itemView.findViewById(R.id.yigou_item_price);

        }
    }
}
