/*
 * Binds the same row layout as Tab2Adapter from a list of maps with "user" and "courseware"
 * entries, but shows a fixed drawable instead of downloading a cover. Each bind stores the parsed
 * User and course map on the holder. The click listener, set once in the holder's constructor,
 * reads them from there, so a click uses the row most recently bound to that holder. A click
 * builds the DetailActivity intent first and starts it only when a user is logged in.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.DetailActivity;
import com.example.yanmo.R;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tab3界面的Adapter
 */
public class Tab3Adapter extends RecyclerView.Adapter<Tab3Adapter.ViewHodler> {
    /**
     * Each row map is read with the string keys "user" and "courseware"; addHeaderItem replaces
     * the whole list.
     */
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList;
    /**
     * Overwritten on every bind; the click path uses the holder's copies instead of these fields.
     */
    private User user;
    private HashMap courMap;
    public Tab3Adapter(ArrayList<LinkedTreeMap<User, Courseware>> arrayList) {
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item,parent,false);
        return new ViewHodler(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHodler holder, int position) {
        //利用gson的toJson() 将取出的LinkedTreeMap<User,Courseware>转变为Json,再利用gson的fromJson()转变为对象
        // 将json串转为User对象
        user = JsonUtil.fromJson(JsonUtil.toJson(arrayList.get(position).get("user")), User.class);
        // 将课件的json串转为map对象
        courMap = JsonUtil.getCour(JsonUtil.toJson(arrayList.get(position).get("courseware")));
        // 记录当前条目的数据，点击时使用
        holder.user = user;
        // Storing the data on the holder ties a click to its row: the listener is created once per
        // holder, and each rebind replaces these values.
        holder.courMap = courMap;
        //在布局文件中填充控件的信息
        holder.yigou_item_name.setText(user.getName());
        holder.yigou_item_jianjie.setText(courMap.get("kjexplain").toString());
        // Shown as-is, without the quote stripping that Tab2Adapter applies.
        holder.yigou_item_price.setText(courMap.get("price").toString());
        // Every row gets the same placeholder image.
        holder.image_yigou_item.setImageResource(R.drawable.headimage01);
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


    public class ViewHodler extends RecyclerView.ViewHolder{
        ImageView image_yigou_item;
        TextView yigou_item_name,yigou_item_jianjie,yigou_item_price;
        /**
         * Set by each onBindViewHolder and read when the row is clicked.
         */
        User user;
        HashMap courMap;

        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            image_yigou_item=itemView.findViewById(R.id.yigou_item_image);
            yigou_item_jianjie=itemView.findViewById(R.id.yigou_item_jianjie);
            yigou_item_name=itemView.findViewById(R.id.yigou_item_name);
            yigou_item_price=itemView.findViewById(R.id.yigou_item_price);
            //给条目添加点击事件,开启DetailActivity
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //开启新activity,把数据带过去
                    Intent intent = new Intent(v.getContext(), DetailActivity.class);
                    //利用Gson将对象变为Json字符串
                    String userinfo = new Gson().toJson(user);
                    //将json字符串传递到新的activity
                    intent.putExtra("user",userinfo);
                    //准备intent.putParcelableArrayListExtra第二个参数
                    List<HashMap<String, String>> list0 = new ArrayList<HashMap<String, String>>();
                    // Uses the same two-level nesting under "courmap" as Tab2Adapter.
                    list0.add(courMap);
                    ArrayList arrayList=new ArrayList<>();
                    arrayList.add(list0);
                    intent.putParcelableArrayListExtra("courmap", arrayList );
                    //判断一下是否登录
                    if(ActivityCollector.getInstance().getUser_2()==null){
                        Toast.makeText(v.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                    }else{
                        v.getContext().startActivity(intent);
                    }
                }
            });


        }
    }
}
