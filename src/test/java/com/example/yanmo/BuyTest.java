/*
 * Drives course purchases on DetailActivity and DingDanActivity and checks the results against the
 * backend through ApiUtils services: purchase records, balances and the download service the page
 * starts. The helpers build each screen from the intent shape the lists use, filled with course
 * data fetched by kid, so the pages parse real fields. Each test sets ActivityCollector's user
 * before building a screen, because who is logged in decides between buying, ordering or doing
 * nothing. Steps that wait on the backend poll with waitUntil rather than asserting at once.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.example.yanmo.View.DialogView;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.DownloadFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Buying a course from DetailActivity: free, with the balance, with Alipay. */
public class BuyTest extends StandInTest {

    /** Logged in as MainActivity's restore leaves it. */
    static void login(String username) {
        // Name is set to the username and every other field stays null; call it before building a
        // screen, as each test does.
        ActivityCollector.getInstance().setUser(new User(null, username, null, username, null, null, null));
    }

    /** DetailActivity as the lists open it: the owner as JSON and the course map nested twice. */
    static DetailActivity detail(String kid, String owner) throws Exception {
        // Fetches the course by kid so the page gets the same fields a list row would carry; the
        // body's data is a map whose "courseware" entry holds the course.
        Object data = ApiUtils.getPurchaseService().selItemBykjid(kid).execute().body().getData();
        // Round-trips the courseware entry through Gson to get a plain HashMap of the course's
        // fields.
        HashMap cour = (HashMap) new Gson().fromJson(new Gson().toJson(((java.util.Map) data).get("courseware")), HashMap.class);
        List<HashMap> l = new ArrayList<>();
        l.add(cour);
        // DetailActivity reads the course map nested twice: an outer list whose first element is a
        // list holding the map.
        ArrayList outer = new ArrayList();
        outer.add(l);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("user", new Gson().toJson(new User(null, owner, null, owner, null, null, null)))
                .putParcelableArrayListExtra("courmap", outer);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /**
     * True when the backend answers code 200 for this user and course, meaning a purchase record
     * exists.
     */
    static boolean bought(String username, String kid) throws Exception {
        return ApiUtils.getPurchaseService().selPurByUsernameAndKjid(username, kid).execute().body().getCode() == 200;
    }

    @Test
    public void freeCourseIsRecordedAndDownloadedButNotByItsOwner() throws Exception {
        login("13900000005");
        DetailActivity activity = detail("5", "13800000002");
        Button buy = activity.findViewById(R.id.buy_button);
        buy.performClick();
        waitUntil(() -> "已 购".equals(buy.getText().toString()));
        assertEquals("购买成功,正在加载", ShadowToast.getTextOfLatestToast());
        assertTrue(bought("13900000005", "5"));
        // getNextStartedService consumes the recorded intent, so any later check sees only
        // services started after this one.
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadFileService.class.getName(), download.getComponent().getClassName());
        assertEquals("file/5_书法启蒙.pdf", download.getStringExtra("filepath"));

        // The owner on their own course: the click opens nothing, and the course keeps the single
        // record made above.
        login("13800000002");
        DetailActivity own = detail("5", "13800000002");
        ((Button) own.findViewById(R.id.buy_button)).performClick();
        assertNull(shadowOf(own).getNextStartedActivity());
        // Gson parses the count as a Double, so it is rounded before comparing; 1 means the
        // owner's click added no record.
        assertEquals(1L, Math.round((Double) ApiUtils.getPurchaseService().selAllBykjid("5").execute().body().getData()));
    }

    /** Opens the order page the way 购买 on a paid course does. */
    static DingDanActivity order(String kid, String owner) throws Exception {
        // On a paid course 购买 starts DingDanActivity instead of buying; that intent, with its
        // extras, builds the order page.
        DetailActivity detail = detail(kid, owner);
        detail.findViewById(R.id.buy_button).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(DingDanActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DingDanActivity.class, intent).setup().get();
    }

    static void type(Dialog keypad, String digits) {
        int[] keys = {R.id.pay_key_0, R.id.pay_key_1, R.id.pay_key_2, R.id.pay_key_3, R.id.pay_key_4,
                R.id.pay_key_5, R.id.pay_key_6, R.id.pay_key_7, R.id.pay_key_8, R.id.pay_key_9};
        // Each digit indexes keys by its offset from '0': '6' - '0' = 6 picks pay_key_6. After the
        // digits, the confirm key submits.
        for (char c : digits.toCharArray()) keypad.findViewById(keys[c - '0']).performClick();
        keypad.findViewById(R.id.pay_key_queren).performClick();
    }

    /**
     * The backend returns the balance as a two-decimal string such as "200.00".
     */
    static String balance(String username) throws Exception {
        return (String) ApiUtils.getYuerService().selYuer(username).execute().body().getData();
    }

    @Test
    public void balancePaysWithTheRightPayPasswordOnly() throws Exception {
        login("13900000004");
        DingDanActivity activity = order("6", "13800000002");
        assertEquals("12.50", ((TextView) activity.findViewById(R.id.order_tv)).getText().toString());
        activity.findViewById(R.id.pay_card_yue).performClick();
        activity.findViewById(R.id.btn_order).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogView && ShadowDialog.getLatestDialog().isShowing());
        Dialog keypad = ShadowDialog.getLatestDialog();

        type(keypad, "654321");
        // A wrong password gives no toast to wait for, so this waits 1.5 s of wall time; then the
        // keypad must still be open and nothing paid.
        long until = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertTrue(keypad.isShowing());
        assertEquals("200.00", balance("13900000004"));
        assertFalse(bought("13900000004", "6"));

        // Six deletes clear the six digits typed before, so the right password starts from an
        // empty field.
        for (int i = 0; i < 6; i++) keypad.findViewById(R.id.pay_key_delete).performClick();
        type(keypad, "123456");
        waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(keypad.isShowing());
        // The buyer goes from 200.00 to 200.00 - 12.50 = 187.50, and the owner's balance shows the
        // payment credited.
        assertEquals("187.50", balance("13900000004"));
        assertEquals("62.50", balance("13800000002"));
        assertTrue(bought("13900000004", "6"));
        assertEquals("file/6_彩铅动物.pdf", shadowOf(activity).getNextStartedService().getStringExtra("filepath"));
        // The order page finishes only after the main looper's clock moves 1.5 s, so it closes
        // after a delay rather than at once.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void balanceTooLowOrNoPayPassword() throws Exception {
        // Course 7 costs more than this buyer holds, so ordering only toasts "余额不足".
        login("13900000005");
        DingDanActivity activity = order("7", "13800000003");
        activity.findViewById(R.id.btn_order).performClick();
        waitUntil(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));

        // With 100.00 the price is covered, but this buyer has no pay password, so an alert offers
        // to set one and its positive button starts SetPaypwActivity.
        ApiUtils.getYuerService().changeYuer("100.00", "13900000005").execute();
        activity.findViewById(R.id.btn_order).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the started activity is recorded before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(SetPaypwActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100.00", balance("13900000005"));
    }

    @Test
    public void alipayUnpaidRecordsNothingAndPaidRecordsThePurchase() throws Exception {
        login("13900000004");
        DingDanActivity activity = order("10", "13800000002");
        activity.findViewById(R.id.pay_card_ali).performClick();
        activity.findViewById(R.id.btn_order).performClick();
        // While PayTask reports unpaid, the Alipay path toasts "支付失败" and leaves both the records
        // and the balance as they were.
        waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bought("13900000004", "10"));
        assertEquals("200.00", balance("13900000004"));
        try {
            // setPaid is static state, so the finally block resets it and later tests stay on the
            // unpaid path even if an assertion here fails.
            PayTask.setPaid(true);
            activity.findViewById(R.id.btn_order).performClick();
            waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
            // Also waits for the download service to start before the record is checked.
            waitUntil(() -> shadowOf(activity).peekNextStartedService() != null);
            assertTrue(bought("13900000004", "10"));
            // The owner is credited even though the buyer paid through Alipay and not from the
            // balance.
            assertEquals("65.00", balance("13800000002"));
        } finally {
            PayTask.setPaid(false);
        }
    }
}
