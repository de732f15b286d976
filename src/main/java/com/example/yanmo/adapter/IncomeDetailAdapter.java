/*
 * Fills each income row from one list entry and loads its cover image. onBindViewHolder converts
 * the entry through JsonUtil into a map and reads its kjurl, orderNo, price and fmurl keys, using
 * empty text or 0 when a key is missing. setFM shows the cover from the cache under files/image if
 * it is there, and otherwise hands off to downloadFM. downloadFM fetches the object from OSS,
 * writes it to that cache path and posts the image update through handler. The row tag set during
 * binding lets a late download tell whether the row still shows the same cover.
 */
package com.example.yanmo.adapter;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.example.yanmo.R;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 收益明细Adapter
 */
public class IncomeDetailAdapter extends RecyclerView.Adapter<IncomeDetailAdapter.ViewHolder> {

    /**
     * The caller's list itself, neither copied nor checked; getItemCount treats null as empty.
     */
    private List list;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the adapter; downloadFM uses it to leave the OSS callback thread before touching views.
     */
    private Handler handler = new Handler();

    public IncomeDetailAdapter(List list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.income_detail_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap courMap = JsonUtil.getCour(JsonUtil.toJson(list.get(position)));

        // 课件标题（从 kjurl 中提取文件名）
        String kjurl = courMap.get("kjurl") != null ? courMap.get("kjurl").toString() : "";
        // With an empty kjurl the title stays empty.
        holder.tvTitle.setText("");
        if (!kjurl.isEmpty()) {
            String fileName = kjurl;
            // Keeps only the text after the last slash, e.g. "courseware/2/math.pdf" becomes
            // "math.pdf"; a kjurl with no slash is shown whole.
            int lastSlash = kjurl.lastIndexOf("/");
            if (lastSlash >= 0) {
                fileName = kjurl.substring(lastSlash + 1);
            }
            holder.tvTitle.setText(fileName);
        }

        // 订单号
        String orderNo = courMap.get("orderNo") != null ? courMap.get("orderNo").toString() : "";
        holder.tvOrderNo.setText("订单号：" + orderNo);

        // 价格
        String priceStr = courMap.get("price") != null ? courMap.get("price").toString() : "0";
        try {
            // Quotes are stripped because the value can arrive wrapped in double quotes; a quoted
            // 12.5 shows as "¥12.50", an exact zero as "¥0", and unparseable text also falls back
            // to "¥0".
            double price = Double.parseDouble(priceStr.replace("\"", ""));
            if (price == 0.0) {
                holder.tvPrice.setText("¥0");
            } else {
                holder.tvPrice.setText("¥" + String.format("%.2f", price));
            }
        } catch (NumberFormatException e) {
            holder.tvPrice.setText("¥0");
        }

        // 封面图片
        String fmurl = courMap.get("fmurl") != null ? courMap.get("fmurl").toString() : "";
        // 标记此行的封面，行被重新绑定后旧的下载不再设置到这一行
        holder.itemView.setTag(fmurl);
        if (!fmurl.isEmpty()) {
            setFM(fmurl, holder);
        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * 更新数据
     */
    public void updateData(List newList) {
        // Keeps the caller's list rather than a copy, and notifyDataSetChanged rebinds every
        // visible row.
        list = newList;
        notifyDataSetChanged();
    }

    /**
     * 设置封面图片
     */
    private void setFM(String fmurl, ViewHolder holder) {
        if (fmurl == null || fmurl.isEmpty()) {
            return;
        }

        // 先尝试从缓存加载
        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        String fileName = fmurl;
        // Runs at most once and breaks at once, so it acts as an if: "cover/a.jpg" gives "a.jpg",
        // and an fmurl without a slash is used whole.
        for (int i = fmurl.lastIndexOf("/"); i >= 0; ) {
            fileName = fmurl.substring(i + 1);
            break;
        }
        String s = dir + fileName;
        File file = new File(s);
        // The cache is keyed only by the last path segment, so two fmurls ending in the same name
        // share one cached file.
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            holder.ivImage.setImageURI(uri);
        } else {
            // 从 OSS 下载
            downloadFM(fmurl, holder);
        }
    }

    /**
     * 从 OSS 下载封面图片
     */
    private void downloadFM(String fmurl, ViewHolder holder) {
        OSS ossClient = OssClient.getOssClient(holder.itemView.getContext());
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", fmurl);
        ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // Allocates the full content length and loops because one read may return fewer
                // bytes; a stream that ends early or throws aborts with nothing written.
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
                        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                        int index = fmurl.lastIndexOf("/");
                        String s = dir + fmurl.substring(index + 1);
                        // The file is written and closed before the post, so the main-thread
                        // runnable finds it complete.
                        FileOutputStream fos = new FileOutputStream(s);
                        fos.write(buffer);
                        fos.flush();
                        fos.close();

                        handler.post(() -> {
                            File file = new File(s);
                            // The tag holds the fmurl from the row's latest bind; if the holder
                            // was rebound to another entry meanwhile, the mismatch keeps this
                            // image out of that row.
                            if (file.exists() && fmurl.equals(holder.itemView.getTag())) {
                                Uri uri = Uri.fromFile(file);
                                holder.ivImage.setImageURI(uri);
                            }
                        });
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Failures are only logged; the row keeps its current image until it is bound
                // again.
                Log.d("IncomeDetailAdapter", "下载封面图片失败");
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle, tvOrderNo, tvPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_income_item);
            tvTitle = itemView.findViewById(R.id.tv_income_title);
            tvOrderNo = itemView.findViewById(R.id.tv_income_order_no);
            tvPrice = itemView.findViewById(R.id.tv_income_price);
        }
    }
}
