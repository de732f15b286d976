/*
 * Drives a logged-in buyer from a course's detail screen into ShouPPTActivity. The download
 * request that the detail screen records is run by hand as DownloadFileService. The test then
 * waits for the course's pages, video and cover to appear in the files directory, opens the viewer
 * from the detail image, and pages, plays and returns through it. A user who has not bought the
 * course gets neither the download service nor the viewer. The last test opens the viewer straight
 * from an intent and adds displays through ShadowDisplayManager: it expects FLAG_SECURE to be set
 * for a virtual display and cleared once a presentation display is present.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.example.yanmo.service.DownloadFileService;
import com.example.yanmo.utils.WatermarkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Downloading a bought course and reading it in ShouPPTActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends StandInTest {

    /**
     * Reads the private mUri field that setImageURI fills, so a check sees which file the viewer
     * asked for without decoding any pixels. String.valueOf turns a field that was never set into
     * "null", which makes the endsWith checks fail instead of throwing.
     */
    static String shown(ImageView image) {
        return String.valueOf(ReflectionHelpers.<Object>getField(image, "mUri"));
    }

    @Test
    public void boughtCourseDownloadsAndOpensInTheViewer() throws Exception {
        BuyTest.login("13900000004");
        DetailActivity detail = BuyTest.detail("1", "13800000001");
        // The detail screen asks for DownloadFileService, but Robolectric only records started
        // services, so the test takes the recorded intent and runs the service itself.
        waitUntil(() -> shadowOf(detail).peekNextStartedService() != null);
        Intent download = shadowOf(detail).getNextStartedService();
        Robolectric.buildService(DownloadFileService.class, download).create().startCommand(0, 1);
        File files = detail.getFilesDir();
        // Course 1 is expected to land as two pages under 1/, a video under vedio/ and the cover
        // under image/ in the app's files directory.
        waitUntil(() -> new File(files, "1/0_page.png").exists() && new File(files, "1/1_page.png").exists()
                && new File(files, "vedio/1_video.mp4").exists() && new File(files, "image/1_fm.jpg").exists());

        detail.findViewById(R.id.image_detail).performClick();
        // The viewer is started some time after the click returns, so the test waits for the
        // recorded intent and then builds ShouPPTActivity from it.
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        ShouPPTActivity viewer = Robolectric.buildActivity(ShouPPTActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ImageView page = viewer.findViewById(R.id.show_image);
        // The watermark is expected as the second child of the page image's parent, laid over the
        // page.
        assertTrue(((ViewGroup) page.getParent()).getChildAt(1) instanceof WatermarkUtils.WatermarkOverlayView);
        assertTrue(shown(page).endsWith("image/1_fm.jpg"));
        viewer.findViewById(R.id.shou_down).performClick();
        // Trace for a two-page course: the cover shows first, one down gives 1_page.png, a second
        // down shows the last-page toast, and up then goes back to 0_page.png.
        assertTrue(shown(page).endsWith("1_page.png"));
        viewer.findViewById(R.id.shou_down).performClick();
        assertEquals("最后一页", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.shou_up).performClick();
        assertTrue(shown(page).endsWith("0_page.png"));

        // The video button is visible because course 1 came with a video. Playing it shows
        // core_video and makes the page INVISIBLE, so the page keeps its layout space, and
        // shou_fengmian shows the page again.
        View video = viewer.findViewById(R.id.shou_video1);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.core_video).getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        viewer.findViewById(R.id.shou_fengmian).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void courseNotBoughtOpensNoViewer() throws Exception {
        BuyTest.login("13900000005");
        DetailActivity detail = BuyTest.detail("1", "13800000001");
        detail.findViewById(R.id.image_detail).performClick();
        // Nothing is started on this path, so there is no event to wait for. The test lets 1.5 s
        // pass and then checks that neither an activity nor a service was asked for.
        long until = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertNull(shadowOf(detail).getNextStartedService());
    }

    @Test
    public void aScreenRecordingKeepsThePagesSecureWhileCastingLetsThemShow() {
        // The intent carries the extras set by hand, so no login, purchase or download is needed
        // to open the viewer.
        Intent intent = new Intent().putExtra("filepath", "file/1_page.pdf").putExtra("fmpath", "image/1_fm.jpg");
        ShouPPTActivity viewer = Robolectric.buildActivity(ShouPPTActivity.class, intent).setup().get();
        // A virtual display, the kind a screen recording adds, is expected to leave the window
        // with FLAG_SECURE set.
        ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_VIRTUAL);
        assertTrue(secure(viewer));
        // A Wi-Fi display flagged as a presentation display is how casting appears, and once it is
        // present the secure flag is expected to be cleared.
        int tv = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_WIFI);
        shadowOf(viewer.getSystemService(DisplayManager.class).getDisplay(tv)).setFlags(Display.FLAG_PRESENTATION);
        assertFalse(secure(viewer));
    }

    /**
     * True when the FLAG_SECURE bit is set among the window's layout flags, read after the display
     * changes above.
     */
    static boolean secure(ShouPPTActivity viewer) {
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
