/*
 * Drives the login, session restore and password reset screens under Robolectric against the
 * server held in the inherited server field. The tests check toasts, started activities, the user
 * held by ActivityCollector, the user.db row and Phoneid.txt. Helpers type into fields, click and
 * wait for a toast, and each test builds fresh activities and reads the server's record of sent
 * SMS codes.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Login, staying logged in, and the forgotten-password reset. */
public class AccountTest extends StandInTest {

    /** Logs in through LoginActivity and waits for the toast it should show. */
    static LoginActivity login(String username, String password, String toast) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_et_username, username);
        type(login, R.id.login_et_password, password);
        // Clears earlier toasts so the wait below matches only one shown after this click.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        expectToast(toast);
        return login;
    }

    /** The app's own toasts can arrive between others (the Umeng SDK shows one at start). */
    static void expectToast(String text) {
        waitUntil(() -> ShadowToast.showedToast(text));
    }

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void loginStoresTheUserAndTheNextStartRestoresIt() throws Exception {
        LoginActivity login = login("13900000004", "123456", "登录成功");
        // A successful login starts MainActivity as the next activity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("小明妈妈", ActivityCollector.getInstance().getUser_2().getName());
        // Exactly one row must be stored in the user table, with the server's url and jianjie
        // copied over.
        Cursor row = new DBHelper(login, "user.db", null, 1).getReadableDatabase()
                .query("user", new String[]{"username", "name", "uuid", "url", "jianjie"}, null, null, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("13900000004", row.getString(0));
        assertEquals("header/13900000004.jpg", row.getString(3));
        assertEquals("家长", row.getString(4));
        // The stored uuid must be one of the lines of Phoneid.txt.
        assertTrue(Files.readAllLines(new File(login.getFilesDir(), "Phoneid.txt").toPath()).contains(row.getString(2)));

        // Clearing the in-memory user shows that starting MainActivity reads the login back from
        // storage.
        ActivityCollector.getInstance().setUser(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("13900000004", ActivityCollector.getInstance().getUser_2().getUsername());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStoresNothing() {
        login("13900000004", "654321", "账号或密码错误");
        login("13900000004", "", "账号或密码不能为空");
        // Neither a wrong password nor an empty field may set a user or create Phoneid.txt.
        assertNull(ActivityCollector.getInstance().getUser_2());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Phoneid.txt").exists());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_tv_wjpw).performClick();
        WangjipwActivity wj = Robolectric.buildActivity(WangjipwActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(wj, R.id.pw_tv_accout, "13900000005");
        wj.findViewById(R.id.tv_getyzm).performClick();
        // The server records the code it would text; the test waits for that record before reading
        // it.
        waitUntil(() -> server.lastSmsCode("13900000005") != null);
        String code = server.lastSmsCode("13900000005");
        int[] boxes = {R.id.yzm_1, R.id.yzm_2, R.id.yzm_3, R.id.yzm_4};
        // Each of the four boxes gets one character, so a code 4821 fills 4, 8, 2 and 1; the code
        // must have at least four characters.
        for (int i = 0; i < 4; i++) type(wj, boxes[i], code.substring(i, i + 1));
        wj.findViewById(R.id.pw_btn_qr).performClick();
        Intent change = shadowOf(wj).getNextStartedActivity();
        ChangepwActivity cp = Robolectric.buildActivity(ChangepwActivity.class, change).setup().get();
        type(cp, R.id.pw_tv_accout, "abc123");
        type(cp, R.id.pw_tv_accout_agin, "abc124");
        cp.findViewById(R.id.pw_btn_qr).performClick();
        // The mismatch toast is asserted without waiting, so it must appear synchronously on the
        // click.
        assertTrue(ShadowToast.showedToast("获取失败"));
        type(cp, R.id.pw_tv_accout_agin, "abc123");
        cp.findViewById(R.id.pw_btn_qr).performClick();
        // Waits until the screen finishes, then expects LoginActivity to be the next activity
        // started.
        waitUntil(cp::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(cp).getNextStartedActivity().getComponent().getClassName());

        // The old password must now fail and the new one must succeed.
        login("13900000005", "123456", "账号或密码错误");
        login("13900000005", "abc123", "登录成功");
    }

    @Test
    public void unknownPhoneGetsNoCode() {
        WangjipwActivity wj = Robolectric.buildActivity(WangjipwActivity.class).setup().get();
        type(wj, R.id.pw_tv_accout, "13700000000");
        wj.findViewById(R.id.tv_getyzm).performClick();
        expectToast("该账号查询失败");
        // No code may be recorded for a phone the server does not know.
        assertNull(server.lastSmsCode("13700000000"));
    }
}
