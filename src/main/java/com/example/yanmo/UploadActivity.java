/*
 * Collects a course PDF, a cover image and the form fields, then uploads in stages. The picked
 * content URIs are first copied into two fixed files in the cache directory, so a failed read
 * stops everything before any request. The course record is then created through the course
 * service; from its reply the cover is sent to object storage asynchronously and the PDF is handed
 * to FileUtils.toPDF, whose reply alone decides the success toast and closing the screen.
 */
package com.example.yanmo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.FileUtils;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 上传课件：选 PDF 和封面，填写名称、简介、价格和分类（与 ChangeKJActivity 相同的表单和清理规则）。
 * 服务器创建课件后，封面按返回的 fmurl 放到 OSS，PDF 以 kjurl 的最后一段为名交给 FileUtils.toPDF。
 */
public class UploadActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The request codes only need to differ so onActivityResult can tell the PDF pick from the
     * image pick.
     */
    private static final int OPEN_GALLERY_REQUEST_CODE = 1;
    private static final int OPEN_FILE_REQUEST_CODE = 3;
    private TextView upload_tv_file, upload_tv_image;
    private EditText upload_et_title, upload_et_jj, upload_et_price;
    private Spinner upload_spinner;
    /**
     * Hold the latest picks; both must be set before upload goes on.
     */
    private Uri fileUri, imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        upload_tv_file = findViewById(R.id.upload_tv_file);
        upload_tv_image = findViewById(R.id.upload_tv_image);
        upload_et_title = findViewById(R.id.upload_et_title);
        upload_et_jj = findViewById(R.id.upload_et_jj);
        upload_et_price = findViewById(R.id.upload_et_price);
        upload_spinner = findViewById(R.id.upload_spinner);
        findViewById(R.id.upload_tv_cencel).setOnClickListener(this);
        findViewById(R.id.upload_btn_file).setOnClickListener(this);
        findViewById(R.id.upload_btn_image).setOnClickListener(this);
        findViewById(R.id.upload_btn_upload).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_tv_cencel:
                finish();
                break;
            case R.id.upload_btn_file:
                //选择课件 PDF
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/pdf");
                // startActivityForResult delivers the chosen URI back to onActivityResult under
                // this code.
                startActivityForResult(intent, OPEN_FILE_REQUEST_CODE);
                break;
            case R.id.upload_btn_image:
                //选择封面
                Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                intent1.setType("image/*");
                startActivityForResult(intent1, OPEN_GALLERY_REQUEST_CODE);
                break;
            case R.id.upload_btn_upload:
                upload();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick returns early, keeping any earlier choice for that slot.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == OPEN_FILE_REQUEST_CODE) {
            fileUri = data.getData();
            upload_tv_file.setText(fileUri.getLastPathSegment());
        } else if (requestCode == OPEN_GALLERY_REQUEST_CODE) {
            imageUri = data.getData();
            upload_tv_image.setText(imageUri.getLastPathSegment());
        }
    }

    public void upload() {
        String title = upload_et_title.getText().toString().trim();
        //简介与 ChangeKJActivity 相同的清理
        String jianjie = upload_et_jj.getText().toString().trim();
        // Example: a,b.c_d becomes a，b。c—d. The replacements run before the emptiness check below.
        jianjie = jianjie.replace("\n", "").replace(",", "，").replace("_", "—").replace(".", "。");
        String price = upload_et_price.getText().toString().trim();
        //分类与 ChangeKJActivity 的 Spinner 相同（@array/course_categories），第 n 项编号为 n
        String age = String.valueOf(upload_spinner.getSelectedItemPosition() + 1);
        // Checks run in this order: picks first, then the text fields, then the file copies, each
        // stopping with its own toast.
        if (fileUri == null || imageUri == null) {
            Toast.makeText(this, "请选择课件和封面", Toast.LENGTH_SHORT).show();
            return;
        }
        if (title.equals("") || jianjie.equals("") || price.equals("")) {
            Toast.makeText(this, "请填写完整的课件信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // Fixed names, so each upload overwrites the previous cached copies; the copying runs on
        // the calling thread before the request.
        File pdfFile = new File(getCacheDir(), "upload_kj.pdf");
        File fmFile = new File(getCacheDir(), "upload_fm.jpg");
        if (!copyUri(fileUri, pdfFile) || !copyUri(imageUri, fmFile)) {
            Toast.makeText(this, "文件读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The uploader is the username of the current user in ActivityCollector.
        ApiUtils.getCourServicr().insCour(title, jianjie, price, age, ActivityCollector.getInstance().getUser_2().getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200
                        && response.body().getData() != null) {
                    // The reply data is read as a map whose fmurl and kjurl entries are turned
                    // into strings with toString.
                    Map courmap = (Map) response.body().getData();
                    //封面放到 OSS 的 fmurl
                    uploadFM(courmap.get("fmurl").toString(), fmFile.getPath());
                    //课件文件名为 kjurl 的最后一段："<kid>_<title>.pdf"
                    String kjurl = courmap.get("kjurl").toString();
                    // The cover upload above is started but not awaited, so the success toast
                    // depends only on the PDF reply. Example: a kjurl ending in a/b/12_Sketch.pdf
                    // yields 12_Sketch.pdf; with no slash, lastIndexOf gives -1 and the whole
                    // string is used.
                    new FileUtils().toPDF(kjurl.substring(kjurl.lastIndexOf("/") + 1), pdfFile, new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                                Toast.makeText(UploadActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(UploadActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(UploadActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UploadActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(UploadActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //把选中的内容复制到缓存文件
    public boolean copyUri(Uri uri, File file) {
        // try-with-resources closes both streams even on failure, and a null input stream is
        // allowed there and skipped when closing. The output file is opened before the null check,
        // so it may be left empty.
        try (InputStream inp = getContentResolver().openInputStream(uri);
             FileOutputStream outp = new FileOutputStream(file)) {
            if (inp == null) {
                return false;
            }
            byte[] buff = new byte[1024];
            int len;
            // Writes only len bytes each round because the last read can be short: a 2500-byte
            // file copies as 1024, 1024 and 452.
            while ((len = inp.read(buff)) != -1) {
                outp.write(buff, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 上传封面（与 ChangeKJActivity 相同的 PutObjectRequest，桶为读取方使用的 meiyi-ym）
     */
    public void uploadFM(String uri, String path) {
        // The arguments are the bucket, the object key taken from the server's fmurl, and the path
        // of the cached cover.
        PutObjectRequest request = new PutObjectRequest("meiyi-ym", uri, path);
        OssClient.getOssClient(UploadActivity.this).asyncPutObject(request,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        System.out.println("UploadActivity 封面上传成功");
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        // Failures are only logged; the user gets no message about the cover.
                        if (clientExcepion != null) {
                            clientExcepion.printStackTrace();
                        }
                    }
                });
    }
}
