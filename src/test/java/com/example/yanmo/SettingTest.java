/*
 * Tests the 我的 tab of MainActivity and the entries of SettingActivity against the test server and
 * the app's local stores. click runs a click and then idles the main looper so that posted work
 * finishes. open also takes the intent the click recorded, loads its class by name and builds that
 * activity, so a test can follow navigation without naming the target type. A user is logged in
 * either by setting it directly on the ActivityCollector singleton or through AccountTest.login.
 * Logging out is checked in memory, in Phoneid.txt, in the user table of user.db and across a
 * fresh MainActivity start.
 */
package com.example.yanmo;

import static com.example.yanmo.AccountTest.expectToast;
import static com.example.yanmo.AccountTest.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The 我的 tab and SettingActivity. */
public class SettingTest extends StandInTest {

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets handlers, dialogs and started intents that the click posted
        // take effect before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the entry and starts the screen it asked for. */
    @SuppressWarnings("unchecked")
    private static Activity open(Activity from, int id) throws Exception {
        click(from, id);
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class is loaded from the recorded component name; if the click started nothing, next
        // is null and this line throws.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void logInLin() {
        // The user's name, username, header path and introduction are the values the tests below
        // expect on screen.
        ActivityCollector.getInstance().setUser(new User(1, "13800000001", null, "林老师", "header/13800000001.jpg", "水彩与素描，十年少儿美术教学", null));
    }

    @Test
    public void myTabShowsTheUserOrALoginButtonAndOpensSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txt_my);
        assertTrue(main.findViewById(R.id.my_btn_login).isShown());
        assertTrue(open(main, R.id.my_btn_login) instanceof LoginActivity);
        // The user is set directly without redrawing 我的, so the tests switch to 首页 and back to
        // re-render it.
        logInLin();
        click(main, R.id.txt_main);
        click(main, R.id.txt_my);
        assertFalse(main.findViewById(R.id.my_btn_login).isShown());
        assertEquals("林老师", text(main, R.id.my_tv_name));
        assertEquals("13800000001", text(main, R.id.my_tv_username));
        assertTrue(open(main, R.id.my_tv_setting) instanceof SettingActivity);
    }

    @Test
    public void entriesShowTheUsersDataThePrivacyTextAboutAndTheLink() throws Exception {
        logInLin();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity x = open(s, R.id.setting_3);
        assertEquals("13800000001", text(x, R.id.xxqd_phonenumber));
        assertEquals("林老师", text(x, R.id.xxqd_name));
        ImageView headerImage = x.findViewById(R.id.xxqd_headerimage);
        // Kept so that the wait below can tell when the placeholder has been replaced by the
        // downloaded header.
        Object placeholder = headerImage.getDrawable();
        ((XXQDActivity) x).downloadHeader("header/13800000001.jpg");
        File header = new File(x.getFilesDir(), "header/13800000001.jpg");
        // Waits for non-empty content, then requires the file to match the object in the meiyi-ym
        // bucket byte for byte.
        waitUntil(() -> header.length() > 0);
        assertArrayEquals(server.getObject("meiyi-ym", "header/13800000001.jpg"), Files.readAllBytes(header.toPath()));
        waitUntil(() -> headerImage.getDrawable() != placeholder);
        assertTrue(text(open(s, R.id.setting_4), R.id.ysbh_tv).startsWith("研墨隐私政策"));
        Activity about = open(s, R.id.setting_5);
        assertEquals("研墨", text(about, R.id.about_tv_name));
        assertEquals("版本号：1.0.0", text(about, R.id.about_tv_version));
        Activity zl = open(s, R.id.setting_zl);
        assertEquals("13800000001", text(zl, R.id.zl_tv_username));
        assertEquals("林老师", text(zl, R.id.zl_tv_name));
        assertEquals("水彩与素描，十年少儿美术教学", text(zl, R.id.zl_tv_jianjie));
        // setting_7 shows a dialog holding a link instead of starting an activity, so it uses
        // click rather than open.
        click(s, R.id.setting_7);
        Dialog link = ShadowDialog.getLatestDialog();
        assertTrue(link.isShowing());
        assertTrue(((TextView) link.findViewById(R.id.dialog_message)).getText().toString().startsWith("http"));
    }

    @Test
    public void gatedEntriesDoNothingWhenNobodyIsLoggedIn() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The latest dialog is captured so that an unchanged value afterwards shows that none of
        // the entries opened a dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.setting_1, R.id.setting_2, R.id.setting_3, R.id.setting_4, R.id.setting_6,
                R.id.setting_income, R.id.setting_zh, R.id.setting_zl}) click(s, id);
        // With nobody logged in, none of the eight entries started an activity.
        assertNull(shadowOf(s).getNextStartedActivity());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void exitForgetsTheUserOnThisPhone() {
        login("13800000002", "123456", "登录成功");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(s, R.id.exit_btn_setting);
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertNull(ActivityCollector.getInstance().getUser_2());
        // Both the Phoneid.txt file and the user table that held the login are cleared.
        assertFalse(new File(s.getFilesDir(), "Phoneid.txt").exists());
        assertEquals(0, new DBHelper(s, "user.db", null, 1).getReadableDatabase().query("user", null, null, null, null, null, null).getCount());
        // A fresh start must not bring the user back from any local store.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ActivityCollector.getInstance().getUser_2());
    }

    @Test
    public void deactivationChangesThePasswordOnTheServerAndForgetsTheUser() {
        login("13800000003", "123456", "登录成功");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(s, R.id.setting_6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast("注销成功");
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertNull(ActivityCollector.getInstance().getUser_2());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ActivityCollector.getInstance().getUser_2());
        // The old password 123456 now fails, which shows that the server's password changed, not
        // just the local state.
        login("13800000003", "123456", "账号或密码错误");
    }
}
