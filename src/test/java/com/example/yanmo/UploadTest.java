/*
 * An end-to-end test of uploading a course from JiaFragment's 上传 button: a PDF and a cover are
 * picked through EditCourseTest's Gallery provider, the form is filled in, and the test waits
 * until the server holds the cover and the rendered pages in the meiyi-ym bucket. The new course
 * is then found in 最新, in its author's list and under its category, opened in DetailActivity,
 * fetched by DownloadFileService and paged in ShouPPTActivity. A second test feeds bytes that are
 * not a PDF and expects a failure toast with the upload screen left open. GraphicsMode NATIVE has
 * Robolectric use native graphics rather than shadowed drawing.
 */
package com.example.yanmo;

import static com.example.yanmo.AccountTest.expectToast;
import static com.example.yanmo.EditCourseTest.pick;
import static com.example.yanmo.WalletTest.logIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.pojo.User;
import com.example.yanmo.service.DownloadFileService;
import com.google.gson.Gson;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.time.Duration;

/** Uploading a course from 上传 on JiaFragment, then finding and reading it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends StandInTest {

    /**
     * Each page gets a filled 200 by 200 rectangle shifted 100 points to the right per page, at x
     * 50 on page 0 and x 150 on page 1, so the pages differ.
     */
    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.addRect(50 + 100 * i, 50, 200, 200);
                    cs.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Saved into memory, so the bytes can be handed to the Gallery provider without a
            // file.
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void uploadCreatesTheCourseWithCoverAndPagesForItsAuthor() throws Exception {
        // Registers the Gallery provider under the authority "gallery" so that pick can serve the
        // picked files through it.
        Robolectric.setupContentProvider(EditCourseTest.Gallery.class, "gallery");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_jia).performClick();
        // jia_up exists only once the 上传 tab's content is in place.
        waitUntil(() -> main.findViewById(R.id.jia_up) != null);
        main.findViewById(R.id.jia_up).performClick();
        // Without a logged-in user the upload is refused with a toast, and no screen opens.
        assertEquals("未登录，登录后重试！", ShadowToast.getTextOfLatestToast());

        logIn("13800000003");
        main.findViewById(R.id.jia_up).performClick();
        // The popup's btn_close is what leads to the UploadActivity intent read on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_close).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
        upload.findViewById(R.id.upload_btn_file).performClick();
        // A two-page PDF, so the server renders two page images.
        pick(upload, EditCourseTest.Gallery.put("lesson.pdf", pdf(2)));
        byte[] cover = "cover of the new course".getBytes();
        upload.findViewById(R.id.upload_btn_image).performClick();
        pick(upload, EditCourseTest.Gallery.put("cover.jpg", cover));
        ((EditText) upload.findViewById(R.id.upload_et_title)).setText("水墨小鸡");
        ((EditText) upload.findViewById(R.id.upload_et_jj)).setText("墨色浓淡, 画小鸡.");
        ((EditText) upload.findViewById(R.id.upload_et_price)).setText("3.5");
        ((Spinner) upload.findViewById(R.id.upload_spinner)).setSelection(10);
        // The spinner's index 10 becomes category 11, 软笔书法课程, which is checked below.
        upload.findViewById(R.id.upload_btn_upload).performClick();
        waitUntil(upload::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // course 14: the cover in OSS and the pages the server rendered from the PDF
        waitUntil(() -> server.getObject("meiyi-ym", "file/14/1_page.png") != null && server.getObject("meiyi-ym", "image/14_fm.jpg") != null);
        // The cover is stored byte for byte as picked.
        assertArrayEquals(cover, server.getObject("meiyi-ym", "image/14_fm.jpg"));

        // first in 最新 when the app is opened again
        MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main2.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        RecyclerView newest = main2.findViewById(R.id.tab2_recycler);
        waitUntil(() -> newest.getChildCount() > 0);
        // The typed ASCII comma and period appear as full-width ， and 。 in the list.
        assertEquals("墨色浓淡， 画小鸡。", ((TextView) newest.getChildAt(0).findViewById(R.id.yigou_item_jianjie)).getText().toString());
        // The typed price 3.5 is shown with two decimals.
        assertEquals("3.50", ((TextView) newest.getChildAt(0).findViewById(R.id.yigou_item_price)).getText().toString());
        // and in its author's list, beside the author's four others
        User author = new User(3, "13800000003", null, "陈老师", null, null, null);
        Intent mine = new Intent(main, HaokeItemRecyclerActivity.class).putExtra("user", new Gson().toJson(author))
                .putParcelableArrayListExtra("courlist", new ArrayList<>());
        RecyclerView list = Robolectric.buildActivity(HaokeItemRecyclerActivity.class, mine).setup().get().findViewById(R.id.haoke_item_recycler);
        // 5 is the new course plus the author's four others.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);

        // under its category, 软笔书法课程 (11), beside 陶艺初识
        Intent category = new Intent(main2, MainShowActivity.class).putExtra("flag", 11);
        RecyclerView inCategory = Robolectric.buildActivity(MainShowActivity.class, category).setup().get().findViewById(R.id.mainshou_recycler);
        // 2 is the new course plus 陶艺初识.
        waitUntil(() -> inCategory.getAdapter() != null && inCategory.getAdapter().getItemCount() == 2);

        // its owner opens it from 最新 and reads its pages
        newest.getChildAt(0).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main2).getNextStartedActivity()).setup().get();
        // Five seconds of looper time let DetailActivity's requests and posted work finish before
        // its title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("水墨小鸡", ((TextView) detail.findViewById(R.id.tv_detil_title)).getText().toString());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records the service intent, so the download is run here.
        Robolectric.buildService(DownloadFileService.class, download).create().startCommand(0, 1);
        // The page lands under files/14, matching the server's file/14/1_page.png.
        waitUntil(() -> new File(detail.getFilesDir(), "14/1_page.png").exists());
        detail.findViewById(R.id.image_detail).performClick();
        ShouPPTActivity ppt = Robolectric.buildActivity(ShouPPTActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ImageView page = ppt.findViewById(R.id.show_image);
        // Kept so that a different drawable after shou_down shows that the next page was loaded.
        Object shown = page.getDrawable();
        ppt.findViewById(R.id.shou_down).performClick();
        assertNotNull(page.getDrawable());
        assertNotSame(shown, page.getDrawable());
    }

    @Test
    public void aFileThatIsNoPdfIsReportedAsAFailedUpload() throws Exception {
        Robolectric.setupContentProvider(EditCourseTest.Gallery.class, "gallery");
        logIn("13800000003");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        upload.findViewById(R.id.upload_btn_file).performClick();
        // A file named .pdf whose bytes are not a PDF.
        pick(upload, EditCourseTest.Gallery.put("notes.pdf", "not a pdf".getBytes()));
        upload.findViewById(R.id.upload_btn_image).performClick();
        pick(upload, EditCourseTest.Gallery.put("cover.jpg", "cover".getBytes()));
        ((EditText) upload.findViewById(R.id.upload_et_title)).setText("草稿");
        ((EditText) upload.findViewById(R.id.upload_et_jj)).setText("草稿");
        ((EditText) upload.findViewById(R.id.upload_et_price)).setText("1");
        upload.findViewById(R.id.upload_btn_upload).performClick();
        expectToast("上传失败");
        // A failed upload leaves the screen open so the user can retry.
        assertFalse(upload.isFinishing());
    }
}
