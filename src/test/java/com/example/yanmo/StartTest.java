/*
 * Tests what MainActivity shows at start: a privacy dialog that loads its page from BASE_URL and
 * is not shown again once agreed to, and an update dialog offered while the server holds
 * apkfile/1.0.1.apk. Deleting that object from the meiyi-ym bucket turns the update offer off.
 * Accepting the update records a HaokeDownFileService intent, which the test runs itself and whose
 * downloaded file it compares with the bucket object.
 */
package com.example.yanmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.yanmo.service.HaokeDownFileService;
import com.example.yanmo.utils.ApiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** MainActivity at start: the privacy dialog and the update check. */
public class StartTest extends StandInTest {
    /**
     * Message of the update dialog; the tests match it exactly.
     */
    private static final String UPDATE = "发现新版本，点击下载";

    @Test
    public void privacyDialogShowsTheServerPageUntilAgreed() {
        // Without the newer apk no update dialog appears, so the latest dialog is the privacy one.
        server.deleteObject("meiyi-ym", "apkfile/1.0.1.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        WebView page = privacy.findViewById(R.id.tv_content);
        assertEquals(ApiUtils.BASE_URL, shadowOf(page).getLastLoadedUrl());
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText matches any text that contains the word, ignoring case, so the loop
        // below also checks for exact equality before clicking.
        privacy.getWindow().getDecorView().findViewsWithText(buttons, "同意", View.FIND_VIEWS_WITH_TEXT);
        for (View b : buttons) if (((TextView) b).getText().toString().equals("同意")) b.performClick();
        assertFalse(privacy.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The second start shows no new dialog, so the latest is still the one already agreed to.
        assertSame(privacy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerApkOffersADownloadAndOnlyTheInstalledOneOffersNone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update check answers asynchronously, so the test waits for the dialog's message.
        waitUntil(() -> UPDATE.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(HaokeDownFileService.class.getName(), download.getComponent().getClassName());
        // Robolectric only records the service intent, so the service is built and given one start
        // command here.
        Robolectric.buildService(HaokeDownFileService.class, download).create().startCommand(0, 1);
        File apk = new File(main.getFilesDir(), "apkfile/1.0.1.apk");
        waitUntil(apk::exists);
        assertArrayEquals(server.getObject("meiyi-ym", "apkfile/1.0.1.apk"), Files.readAllBytes(apk.toPath()));

        server.deleteObject("meiyi-ym", "apkfile/1.0.1.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fixed 2 s wait, because the check must be given time to answer before the absence of
        // an offer means anything.
        long settle = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > settle);
        assertNotEquals(UPDATE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
