package com.example.yanmo.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.MainShowActivity;
import com.example.yanmo.R;

/**
 * 首页“精选”的分类列表：每行一张分类图片，点击后打开该分类的课件。
 * 第 position 行是分类编号 position+1，与 ChangeKJActivity 的适龄编号一致：
 * 1 创意启蒙、2 创意儿童、3 少儿动漫、4 大师动漫、5 儿童水粉、6 基础素描、
 * 7 儿童彩铅、8 专业素描、9 专业水粉、10 硬笔书法、11 软笔书法。
 */
public class MainTabAdapter extends RecyclerView.Adapter<MainTabAdapter.ViewHodler> {
    //分类图片，按分类编号的顺序
    private int[] image;

    public MainTabAdapter(int[] image) {
        this.image = image;
    }

    @NonNull
    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_tab_item, parent, false);
        return new ViewHodler(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHodler holder, int position) {
        holder.main_tab_item_img.setImageResource(image[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainShowActivity reads "flag" as an int. The listener is set again on every
                // bind, so a recycled row opens the category it shows now.
                Intent intent = new Intent(view.getContext(), MainShowActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag", position + 1);
                intent.putExtras(bundle);
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return image.length;
    }

    public class ViewHodler extends RecyclerView.ViewHolder {
        ImageView main_tab_item_img;

        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            main_tab_item_img = itemView.findViewById(R.id.main_tab_item_img);
        }
    }
}
