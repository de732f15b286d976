/*
 * Shows a list of string maps in a RecyclerView, one card_item row per map, with each row's text
 * taken from the map's "card" key. The adapter keeps the caller's list by reference, so the caller
 * must notify the adapter after changing it.
 */
package com.example.yanmo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.R;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHodler> {
    ArrayList<LinkedTreeMap<String,String>> list;

    public CardAdapter(ArrayList<LinkedTreeMap<String,String>> list) {
        this.list = list;
    }




    @NonNull
    @Override
    public ViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
        return new ViewHodler(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHodler holder, int position) {
        // A map without a "card" key gives null, and setText shows null as empty text.
        holder.card_tv.setText(list.get(position).get("card"));


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHodler extends RecyclerView.ViewHolder {
        TextView card_tv;
        public ViewHodler(@NonNull View itemView) {
            super(itemView);
            card_tv = itemView.findViewById(R.id.card_name_tv);

        }
    }
}
