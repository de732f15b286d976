/*
 * Displays a list of rows, each holding a user name and up to three courseware thumbnails with a
 * short label taken from each courseware's "kjurl". onBindViewHolder turns the row's user and
 * courseware entries into a User and HashMaps through JSON. For any cover image missing from
 * filesDir/image/ it starts MainShowDownFileService, then tags the row view and lets setHaokeItem
 * fill the image slots. A slot whose cover is not yet on disk is polled every 2 seconds on the
 * adapter's Handler until the file appears or the row is bound again. The polls compare the view
 * tag to tell these cases apart. getFM is a separate downloader that fetches a cover through the
 * OSS client and writes it to the same filesDir/image/<name> path the slots read.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.example.yanmo.HaokeItemRecyclerActivity;
import com.example.yanmo.R;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.MainShowDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows come straight from the list field, one row per HaoKeItemPoJo. The Handler is created with
 * no Looper argument, so it uses the Looper of the thread that builds the adapter, and all cover
 * polls run on that thread.
 */
public class HaokeRecyclerAdapter extends RecyclerView.Adapter<HaokeRecyclerAdapter.ViewHodler> {
    //用于定时检查封面图片是否已下载
    private Handler handler=new Handler();
    //数据集合
    ArrayList<HaoKeItemPoJo> list;
    //构造方法
    public HaokeRecyclerAdapter(ArrayList<HaoKeItemPoJo> list) {
        // Only the reference is stored, so changes the caller makes to the same list appear here
        // once the adapter is notified.
        this.list = list;
    }

    //创建ViewHolder
    @Override
    public HaokeRecyclerAdapter.ViewHodler onCreateViewHolder(ViewGroup parent, int viewType) {
        //先创建view对象 再创建viewholder
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.haoke_item,parent,false);
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed only so the layout params from haoke_item resolve.
        return new ViewHodler(view);
    }

    //数据与view绑定，给项目里面的view上的数据赋值
    @Override
    public void onBindViewHolder(HaokeRecyclerAdapter.ViewHodler holder, int position) {
        //根据索引取出需要的数据
        User user   =JsonUtil.fromJson(JsonUtil.toJson(list.get(position).getUser()),User.class);
        // Writes the converted user to standard output on every bind and has no effect on the
        // display.
        System.out.println("   :"+user);
        // A new list is built on every bind, and its identity becomes the view tag below, so even
        // two binds of the same position get different tags.
        ArrayList  courlist=  new ArrayList<HashMap>();
        // Walks every courseware entry, not just the three that setHaokeItem shows, so downloads
        // start for covers that never appear in the row.
        for (int i = 0; i < list.get(position).getList().size(); i++) {
            // Null entries are skipped here, matching the null checks in setHaokeItem, so courlist
            // can be shorter than the source list.
            if (list.get(position).getList().get(i)!=null){
                // The courseware object is serialised to JSON and read back as a HashMap; the code
                // below and setHaokeItem rely on its "fmurl" and "kjurl" keys being present.
                HashMap cour= JsonUtil.getCour(JsonUtil.toJson(list.get(position).getList().get(i)));
                courlist.add(cour);
                // The cached file name is the part of fmurl after its last '/'. For
                // "img/a/cover.png" the last '/' is at 5, so the name is "cover.png" and the path
                // is filesDir + "/image/cover.png". With no '/', lastIndexOf gives -1 and the
                // whole fmurl becomes the name.
                String course_path = (holder.itemView.getContext().getFilesDir() + "/image/");
                int i1 = cour.get("fmurl").toString().lastIndexOf("/");
                String s = cour.get("fmurl").toString().substring(i1 + 1);
                File file = new File(course_path+s);
                //封面图片不存在时启动下载服务
                if (!file.exists()){
                    System.out.println("++++onBindViewHolder:开始下载");

                    // The service receives only the fmurl string in the extras bundle; the adapter
                    // then finds the result by polling the file path it built above.
                    Intent intent1 = new Intent(holder.itemView.getContext(), MainShowDownFileService.class);
                    Bundle bundle =new Bundle();
                    bundle.putString("fmurl",cour.get("fmurl").toString());
                    intent1.putExtras(bundle);
                    holder.itemView.getContext().startService(intent1);
                }
            }
        }
        //设置view的数据
        holder.tv_name.setText(user.getName());
        // 标记此行绑定的课件，行被重新绑定后旧的轮询不再设置封面
        holder.itemView.setTag(courlist);
        // Must follow setTag: each refresh loop captures the current tag when it is scheduled. If
        // the tag were set afterwards, the first check would see a different object and the loop
        // would stop at once.
        setHaokeItem(holder, position, list);
        //将view的点击事件传递到activity中
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is passed to the detail screen as a Gson JSON string, not as the
                // object.
                Intent intent = new Intent(view.getContext(), HaokeItemRecyclerActivity.class);
                intent.putExtra("user",new Gson().toJson(user));
                //准备数据用来传递
                ArrayList newcourlist1 = new ArrayList<>();
                // Copies the converted maps into a new list so the extra carries its own list
                // rather than the one used as this row's view tag.
                newcourlist1.addAll(courlist);
                intent.putParcelableArrayListExtra("courlist",newcourlist1);
                // The detail screen opens only when ActivityCollector holds a logged-in user;
                // otherwise only the toast is shown and the intent is dropped.
                if(ActivityCollector.getInstance().getUser_2()==null){
                    Toast.makeText(view.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                }else{
                    view.getContext().startActivity(intent);
                }
            }
        });
    }
    /**
     * Rechecks the cached cover every 2000 ms on the handler's thread and reposts itself until the
     * file exists, with no limit on attempts. It stops once the holder has been bound again.
     */
    private void startRefreshLoop(ViewHodler holder,HashMap courMap) {
        // Captures this row's tag at scheduling time. Each repost calls this method again and so
        // re-reads the tag, which by then is still the same object unless the row was rebound.
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reference comparison: onBindViewHolder always sets a newly created list, so any
                // rebind, including one to the same position, ends this loop instead of letting it
                // write into a reused view.
                if (holder.itemView.getTag() != bound) return; // 已绑定到别的行
                // Rebuilds the same filesDir/image/<name after last '/'> path that
                // onBindViewHolder and setHaokeItem use, so all of them look for the same file.
                String course_path = (holder.itemView.getContext().getFilesDir() + "/image/");
                int i1 = courMap.get("fmurl").toString().lastIndexOf("/");
                String s = courMap.get("fmurl").toString().substring(i1 + 1);
                File file = new File(course_path+s);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    holder.image1.setImageURI(uri);
                } else {
                    // A new call schedules another check 2000 ms later; nothing counts attempts,
                    // so a cover that never arrives keeps the loop alive until the row is rebound.
                    startRefreshLoop(holder, courMap);
                }
            }
        }, 2000); // 图片未下载完成时每2秒重新检查一次
    }
    /**
     * Same polling as startRefreshLoop, but the found cover goes into image2; setHaokeItem uses it
     * for the second courseware slot.
     */
    private void startRefreshLoop2(ViewHodler holder,HashMap courMap) {
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.itemView.getTag() != bound) return; // 已绑定到别的行
                String course_path = (holder.itemView.getContext().getFilesDir() + "/image/");
                int i1 = courMap.get("fmurl").toString().lastIndexOf("/");
                String s = courMap.get("fmurl").toString().substring(i1 + 1);
                File file = new File(course_path+s);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    holder.image2.setImageURI(uri);
                } else {
                    startRefreshLoop2(holder, courMap);
                }
            }
        }, 2000); // 图片未下载完成时每2秒重新检查一次
    }
    /**
     * Same polling as startRefreshLoop, but the found cover goes into image3; setHaokeItem uses it
     * for the third courseware slot.
     */
    private void startRefreshLoop3(ViewHodler holder,HashMap courMap) {
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.itemView.getTag() != bound) return; // 已绑定到别的行
                String course_path = (holder.itemView.getContext().getFilesDir() + "/image/");
                int i1 = courMap.get("fmurl").toString().lastIndexOf("/");
                String s = courMap.get("fmurl").toString().substring(i1 + 1);
                File file = new File(course_path+s);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    holder.image3.setImageURI(uri);
                } else {
                    startRefreshLoop3(holder, courMap);
                }
            }
        }, 2000); // 图片未下载完成时每2秒重新检查一次
    }
    /**
     * Same polling as startRefreshLoop, targeting image4.
     */
    private void startRefreshLoop4(ViewHodler holder,HashMap courMap) {
        final Object bound = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.itemView.getTag() != bound) return; // 已绑定到别的行
                String course_path = (holder.itemView.getContext().getFilesDir() + "/image/");
                int i1 = courMap.get("fmurl").toString().lastIndexOf("/");
                String s = courMap.get("fmurl").toString().substring(i1 + 1);
                File file = new File(course_path+s);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    holder.image4.setImageURI(uri);
                } else {
                    startRefreshLoop4(holder, courMap);
                }
            }
        }, 2000); // 图片未下载完成时每2秒重新检查一次
    }

    @Override
    public int getItemCount() {
        // Counts rows, not coursewares; a row with five entries is still one item.
        return list.size();
    }

    //替换数据集合
    public void addHeaderItem(ArrayList<HaoKeItemPoJo> arrayList) {
        // Swaps the reference to the given list instead of appending, so the old rows are dropped.
        list = arrayList;
        //通知适配器更新数据
        notifyDataSetChanged();
    }

    //创建内部类的ViewHolder
    //ViewHolder里面定义一组变量，内容是view里面的子控件，一个viewholder只对应一个view
    public class ViewHodler extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per holder and reused for every position the holder is later
         * bound to, so each bind must reset the visibility and contents of every slot.
         */
        TextView tv_name;
        TextView tv_other;
        /**
         * Only image1 to image3 and price1 to price3 are touched by setHaokeItem.
         */
        ImageView image1, image2, image3, image4;
        TextView price1, price2, price3, price4;

        public ViewHodler(View itemView) {
            super(itemView);
            // The ids must exist in R.layout.haoke_item, which onCreateViewHolder inflates for
            // every holder.
            tv_name = (TextView) itemView.findViewById(R.id.haoke_item_name);
            tv_other = (TextView) itemView.findViewById(R.id.haoke_item_other);
            image1 = (ImageView) itemView.findViewById(R.id.image1);
            image2 = (ImageView) itemView.findViewById(R.id.image2);
            image3 = (ImageView) itemView.findViewById(R.id.image3);
            price1 = (TextView) itemView.findViewById(R.id.tv_price1);
            price2 = (TextView) itemView.findViewById(R.id.tv_price2);
            price3 = (TextView) itemView.findViewById(R.id.tv_price3);
        }
    }

    /**
     * Shows at most three slots: the switch branches on the entry count, and sizes 4 and above
     * fill the same three slots as size 3. Each non-null entry sets its price text from kjurl and
     * its image from the cached cover, or starts that slot's refresh loop when the file is
     * missing. Visibility is set for all three slots in every branch, so a recycled holder never
     * keeps another row's layout.
     */
    public void setHaokeItem(ViewHodler hodler, int position, ArrayList<HaoKeItemPoJo> list) {
        //加载haoke-item 的数据
        ArrayList<Courseware> courlist = list.get(position).getList();
        //courlist.size()就代表几个图片，最多显示三个
        switch (courlist.size()) {

            //拿到数据后，区分有几个图片
            case 1:
                // With one entry, slots 2 and 3 use INVISIBLE rather than GONE, so they keep their
                // space and the row layout does not shift.
                hodler.image1.setVisibility(View.VISIBLE);
                hodler.price1.setVisibility(View.VISIBLE);
                hodler.image2.setVisibility(View.INVISIBLE);
                hodler.price2.setVisibility(View.INVISIBLE);
                hodler.image3.setVisibility(View.INVISIBLE);
                hodler.price3.setVisibility(View.INVISIBLE);

                // A null entry leaves this slot's image and price text unchanged.
                if (courlist.get(0) == null) {

                } else {
                    HashMap courMap1 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(0)));
                    // The label is the text between the last '_' and the last '.' of kjurl. For
                    // "doc/lesson_128.pdf" the last '_' is at 10 and the last '.' at 14, so
                    // substring(11, 14) gives "128". kjurl needs a '.' after its last '_',
                    // otherwise substring throws.
                    hodler.price1.setText(courMap1.get("kjurl").toString().substring(courMap1.get("kjurl").toString().lastIndexOf("_") + 1, courMap1.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap1.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap1.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    // When the cover is already cached it is shown at once; otherwise
                    // startRefreshLoop keeps checking for it and sets image1 once the download
                    // lands.
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image1.setImageURI(uri);
                    } else {
                       startRefreshLoop(hodler, courMap1);
                    }

                }
                break;


            // Two entries: slot 3 is hidden, and entries 0 and 1 fill slots 1 and 2, each with its
            // own loop if its cover is missing.
            case 2:
                hodler.image1.setVisibility(View.VISIBLE);
                hodler.price1.setVisibility(View.VISIBLE);
                hodler.image2.setVisibility(View.VISIBLE);
                hodler.price2.setVisibility(View.VISIBLE);
                hodler.image3.setVisibility(View.INVISIBLE);
                hodler.price3.setVisibility(View.INVISIBLE);


                if (courlist.get(0) == null) {

                } else {
                    HashMap courMap2 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(0)));
                    hodler.price1.setText(courMap2.get("kjurl").toString().substring(courMap2.get("kjurl").toString().lastIndexOf("_") + 1, courMap2.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap2.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap2.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image1.setImageURI(uri);
                    } else {
                        startRefreshLoop(hodler, courMap2);
                    }


                }
                if (courlist.get(1) == null) {

                } else {
                    HashMap courMap2 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(1)));
                    hodler.price2.setText(courMap2.get("kjurl").toString().substring(courMap2.get("kjurl").toString().lastIndexOf("_") + 1, courMap2.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap2.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap2.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image2.setImageURI(uri);
                    } else {
                       startRefreshLoop2(hodler, courMap2);
                    }
                }

                break;


            // Three entries fill all three slots, entry i going to slot i + 1, with the matching
            // refresh loop for any missing cover.
            case 3:
                hodler.image1.setVisibility(View.VISIBLE);
                hodler.price1.setVisibility(View.VISIBLE);
                hodler.image2.setVisibility(View.VISIBLE);
                hodler.price2.setVisibility(View.VISIBLE);
                hodler.image3.setVisibility(View.VISIBLE);
                hodler.price3.setVisibility(View.VISIBLE);

                if (courlist.get(0) == null) {

                } else {
                    HashMap courMap3 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(0)));
                    hodler.price1.setText(courMap3.get("kjurl").toString().substring(courMap3.get("kjurl").toString().lastIndexOf("_") + 1, courMap3.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap3.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap3.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image1.setImageURI(uri);
                    } else {
                        startRefreshLoop(hodler, courMap3);
                    }

                }
                if (courlist.get(1) == null) {

                } else {
                    HashMap courMap3 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(1)));
                    hodler.price2.setText(courMap3.get("kjurl").toString().substring(courMap3.get("kjurl").toString().lastIndexOf("_") + 1, courMap3.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap3.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap3.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image2.setImageURI(uri);
                    } else {
                       startRefreshLoop2(hodler, courMap3);
                    }
                }
                if (courlist.get(2) == null) {

                } else {
                    HashMap courMap3 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(2)));
                    hodler.price3.setText(courMap3.get("kjurl").toString().substring(courMap3.get("kjurl").toString().lastIndexOf("_") + 1, courMap3.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap3.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap3.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image3.setImageURI(uri);
                    } else {
                        startRefreshLoop3(hodler, courMap3);
                    }
                }


                break;
            // Four entries are shown like three: the fourth entry is never read here, although
            // onBindViewHolder still starts a download for its cover.
            case 4:
                hodler.image1.setVisibility(View.VISIBLE);
                hodler.price1.setVisibility(View.VISIBLE);
                hodler.image2.setVisibility(View.VISIBLE);
                hodler.price2.setVisibility(View.VISIBLE);
                hodler.image3.setVisibility(View.VISIBLE);
                hodler.price3.setVisibility(View.VISIBLE);

                if (courlist.get(0) == null) {

                } else {
                    HashMap courMap4 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(0)));
                    hodler.price1.setText(courMap4.get("kjurl").toString().substring(courMap4.get("kjurl").toString().lastIndexOf("_") + 1, courMap4.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap4.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap4.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image1.setImageURI(uri);
                    } else {
                        startRefreshLoop(hodler, courMap4);
                    }

                }
                if (courlist.get(1) == null) {

                } else {
                    HashMap courMap5 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(1)));
                    hodler.price2.setText(courMap5.get("kjurl").toString().substring(courMap5.get("kjurl").toString().lastIndexOf("_") + 1, courMap5.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap5.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap5.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image2.setImageURI(uri);
                    } else {
                       startRefreshLoop2(hodler, courMap5);
                    }
                }
                if (courlist.get(2) == null) {

                } else {
                    HashMap courMap3 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(2)));
                    hodler.price3.setText(courMap3.get("kjurl").toString().substring(courMap3.get("kjurl").toString().lastIndexOf("_") + 1, courMap3.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap3.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap3.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image3.setImageURI(uri);
                    } else {
                        startRefreshLoop3(hodler, courMap3);
                    }
                }

                break;
            // Five or more entries take the default branch, which also shows only entries 0 to 2.
            default:
                hodler.image1.setVisibility(View.VISIBLE);
                hodler.price1.setVisibility(View.VISIBLE);
                hodler.image2.setVisibility(View.VISIBLE);
                hodler.price2.setVisibility(View.VISIBLE);
                hodler.image3.setVisibility(View.VISIBLE);
                hodler.price3.setVisibility(View.VISIBLE);
                if (courlist.get(0) == null) {

                } else {
                    HashMap courMap3 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(0)));
                    hodler.price1.setText(courMap3.get("kjurl").toString().substring(courMap3.get("kjurl").toString().lastIndexOf("_") + 1, courMap3.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap3.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap3.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image1.setImageURI(uri);
                    } else {
                        startRefreshLoop(hodler, courMap3);
                    }

                }
                if (courlist.get(1) == null) {

                } else {
                    HashMap courMap5 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(1)));
                    hodler.price2.setText(courMap5.get("kjurl").toString().substring(courMap5.get("kjurl").toString().lastIndexOf("_") + 1, courMap5.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap5.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap5.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image2.setImageURI(uri);
                    } else {
                        startRefreshLoop2(hodler, courMap5);
                    }
                }
                if (courlist.get(2) == null) {

                } else {
                    HashMap courMap6 = JsonUtil.getCour(JsonUtil.toJson(courlist.get(2)));
                    hodler.price3.setText(courMap6.get("kjurl").toString().substring(courMap6.get("kjurl").toString().lastIndexOf("_") + 1, courMap6.get("kjurl").toString().lastIndexOf(".")));
                    String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                    int i1 = courMap6.get("fmurl").toString().lastIndexOf("/");
                    String s = courMap6.get("fmurl").toString().substring(i1 + 1);
                    File file = new File(course_path+s);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        hodler.image3.setImageURI(uri);
                    } else {
                        startRefreshLoop3(hodler, courMap6);
                    }
                }

                break;
            // An empty list hides all three slots and schedules no refresh loop, so only the name
            // is visible.
            case 0:
                hodler.image1.setVisibility(View.INVISIBLE);
                hodler.price1.setVisibility(View.INVISIBLE);
                hodler.image2.setVisibility(View.INVISIBLE);
                hodler.price2.setVisibility(View.INVISIBLE);
                hodler.image3.setVisibility(View.INVISIBLE);
                hodler.price3.setVisibility(View.INVISIBLE);
                break;
        }

    }

    //图片下载方法
    public void getFM(String Url,ViewHodler hodler) {

        //OSS对象
        OSS oss = OssClient.getOssClient(hodler.itemView.getContext());
        // Writes to the same filesDir/image/ folder that the bind code reads, so a cover fetched
        // here is found by the running refresh loops.
        String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
        File file1 = new File(course_path);
        // mkdir creates a single directory level; filesDir itself is the parent, so one level is
        // enough.
        if (!file1.exists()){
            file1.mkdir();
        }
        // The local file name is the part of Url after its last '/', the same rule the slots use,
        // so both sides agree on the path.
        int i1 = Url.lastIndexOf("/");
        String s = Url.substring(i1 + 1);
        File file = new File(course_path + s);
        // An existing file is never fetched again or overwritten, even if the remote object has
        // changed.
        if (!file.exists()) {
            // Url serves as the object key inside the bucket named here, so it must be the
            // object's path and not a full web address.
            GetObjectRequest get = new GetObjectRequest("meiyi-ym",
                    Url);
            // The request runs asynchronously, and the file is written from the callback rather
            // than on the calling thread.
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    Log.d("start", "开始读取");
                    // 请求成功
                    long length = result.getContentLength();
                    // Nothing is written when the reported content length is zero or negative, for
                    // example when the length is unknown.
                    if (length > 0) {
                        // The whole object is read into one array sized by the reported length;
                        // the cast to int limits this to objects under 2 GB.
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // read may return fewer bytes than asked for, so the loop keeps reading at
                        // offset readCount until length bytes have arrived.
                        while (readCount < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                // The end of the stream before length bytes, or any read error,
                                // returns without writing, so a partial cover never reaches disk.
                                if (read < 0) return;
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            String course_path = (hodler.itemView.getContext().getFilesDir() + "/image/");
                            int i1 = Url.lastIndexOf("/");
                            String s = Url.substring(i1 + 1);
                            // The file is written only after the buffer is complete, so the
                            // refresh loops only ever see a finished image.
                            FileOutputStream fos = new FileOutputStream(course_path + s);
                            fos.write(buffer);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }

                    }
                }

                // A failed request is ignored: no file is created, so any refresh loop for that
                // cover keeps polling.
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                }
            });

            // The calling thread pauses for 2000 ms after the request is issued; the download
            // still completes in the callback on its own timing.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
