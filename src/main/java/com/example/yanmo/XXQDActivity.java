/*
 * Shows the logged-in user's username and name, both read from the ActivityCollector singleton,
 * and offers a back link that finishes the screen. downloadHeader fetches an avatar asynchronously
 * from an OSS bucket under the given key. It reads the content fully into memory, decodes it and
 * shows it on the UI thread. It also writes the bytes to a header folder in the app's private
 * files directory as <username>.jpg. On failure it shows a bundled default image.
 */
package com.example.yanmo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;

public class XXQDActivity extends AppCompatActivity {
    private TextView tv_cencel;
    private ImageView xxqd_headerimage;
    private TextView xxqd_phonenumber,xxqd_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_xxqd);
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //销毁当前活动
                finish();
            }
        });

        xxqd_phonenumber=findViewById(R.id.xxqd_phonenumber);
        xxqd_name=findViewById(R.id.xxqd_name);
        xxqd_headerimage=findViewById(R.id.xxqd_headerimage);
        // Requires a logged-in user: getUser_2 is dereferenced here without a null check.
        xxqd_phonenumber.setText(ActivityCollector.getInstance().getUser_2().getUsername());
        xxqd_name.setText(ActivityCollector.getInstance().getUser_2().getName());
    }

    /**
     * name is the object key inside the "meiyi-ym" bucket.
     */
    public void downloadHeader(String name){
        GetObjectRequest getObjectRequest=new GetObjectRequest("meiyi-ym",name);
        OssClient.getOssClient(XXQDActivity.this).asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                long contentLength=getObjectResult.getContentLength();
                int size=(int)contentLength;
                // The buffer is sized to the reported length, or left empty when the length is
                // zero or negative.
                byte[] buffer=new byte[contentLength>0?size:0];
                int currentIndex=0;
                // A single read may return fewer bytes than asked, so reads repeat until the
                // length is reached, e.g. 5000 bytes could arrive as 4096 then 904.
                while (currentIndex<contentLength){
                    try {
                        int incr=getObjectResult.getObjectContent().read(buffer,currentIndex,size-currentIndex);
                        // 流已读完时结束，避免死循环
                        if(incr==-1){
                            break;
                        }
                        currentIndex=currentIndex+incr;
                    }catch (Exception e){
                        OSSLog.logInfo(e.toString());
                        // On a read error the loop stops and keeps the bytes read so far.
                        break;
                    }
                }
                // Decodes only the bytes actually read; if none can be decoded, decodeByteArray
                // returns null and the image view is cleared.
                Bitmap bitmap=BitmapFactory.decodeByteArray(buffer,0,currentIndex);
                // The view is updated through runOnUiThread because views must be changed on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        xxqd_headerimage.setImageBitmap(bitmap);
                    }
                });
                File Dir=new File(XXQDActivity.this.getFilesDir()+"/"+"header");
                // The file is written only when the header folder does not exist yet and mkdir
                // creates it, and only if every reported byte was read.
                if(!Dir.exists()){
                    if(Dir.mkdir()){
                        if(contentLength>0&&currentIndex==contentLength){
                            //存储到私有路径中
                            try {
                                String HeaderPath=Dir.getPath()+"/"+ActivityCollector.getInstance().getUser_2().getUsername()+".jpg";
                                File HeaderFile=new File(HeaderPath);
                                FileOutputStream fileOutputStream=new FileOutputStream(HeaderFile);
                                fileOutputStream.write(buffer);
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }catch (Exception e){
                                OSSLog.logInfo(e.toString());
                            }

                        }
                    }
                }
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to the bundled default avatar on client or service errors.
                        xxqd_headerimage.setImageResource(R.drawable.headimage01);
                    }
                });
            }
        });
    }
}
