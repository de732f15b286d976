/*
 * Opens the wallet, its recharge keypad and the card list by clicking through SettingActivity and
 * building each next screen from the intent the previous one recorded, since Robolectric only
 * records the starts. logIn puts a User holding just the phone number into ActivityCollector, and
 * each test uses its own number. The payment outcome comes from the static PayTask flag. It is
 * unpaid by default, so a recharge leaves the balance alone; it is paid in one test, after which
 * the @After hook clears it.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The wallet, recharge and bank cards, from the settings screen. */
public class WalletTest extends StandInTest {

    @After
    public void unpaid() {
        // paid is a static flag shared by every PayTask, so it is reset after each test.
        PayTask.setPaid(false);
    }

    static void logIn(String username) {
        // Only the username is set; the other six constructor arguments are null.
        ActivityCollector.getInstance().setUser(new User(null, username, null, null, null, null, null));
    }

    /** Opens the screen that a click on id of SettingActivity starts. */
    static <T extends android.app.Activity> T fromSettings(int id, Class<T> cls) {
        // A new SettingActivity is built on each call, so every balance() read opens a fresh
        // MoneyActivity and asks for the balance again.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(id).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Fails at once if the click started some other screen; if it started none, next is null
        // and this line throws.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private String balance() {
        TextView yuer = fromSettings(R.id.setting_1, MoneyActivity.class).findViewById(R.id.money_tv_yuer);
        // The balance text stays empty until its reply is shown, so non-empty text marks the read
        // as done.
        waitUntil(() -> yuer.getText().length() > 0);
        return yuer.getText().toString();
    }

    private ChonZhiActivity recharge(int... keys) {
        MoneyActivity money = fromSettings(R.id.setting_1, MoneyActivity.class);
        money.findViewById(R.id.money_btn_chonzhi).performClick();
        Intent next = shadowOf(money).getNextStartedActivity();
        assertEquals(ChonZhiActivity.class.getName(), next.getComponent().getClassName());
        ChonZhiActivity chonzhi = Robolectric.buildActivity(ChonZhiActivity.class, next).setup().get();
        // Each id is a keypad button, clicked in order, before cz_key_queren confirms; with no
        // keys the amount is empty.
        for (int key : keys) chonzhi.findViewById(key).performClick();
        chonzhi.findViewById(R.id.cz_key_queren).performClick();
        return chonzhi;
    }

    @Test
    public void walletShowsTheBalanceAndAnUnpaidRechargeChangesNothing() {
        logIn("13800000001");
        assertEquals("100.00", balance());
        recharge();
        // An empty amount is rejected with the format-error toast. The toast record is then
        // cleared so the next wait only sees a new toast.
        assertEquals("金额格式输入错误！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // 2 then 0 enters 20. With PayTask unpaid, the toast ends in 支付失败 and the balance stays at
        // 100.00.
        recharge(R.id.cz_key_2, R.id.cz_key_0);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("支付失败"));
        assertEquals("100.00", balance());
    }

    @Test
    public void aPaidRechargeRaisesTheBalance() {
        logIn("13800000002");
        PayTask.setPaid(true);
        // 1, 2, the decimal point and 5 enter 12.5. The balance is expected to read 62.50
        // afterwards, so this user starts at 50.00.
        ChonZhiActivity chonzhi = recharge(R.id.cz_key_1, R.id.cz_key_2, R.id.cz_key_dian, R.id.cz_key_5);
        // it closes itself 1.5 s after the balance is stored
        waitUntil(() -> {
            // Each check moves the main looper's clock on by 100 ms, so the 1.5 s delayed close
            // runs in simulated time within about fifteen checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return chonzhi.isFinishing();
        });
        assertEquals("62.50", balance());
    }

    @Test
    public void cardsListsTheUsersCards() {
        logIn("13900000004");
        RecyclerView cards = fromSettings(R.id.setting_2, CardActivity.class).findViewById(R.id.card_recycler);
        // The list fills after its reply arrives. measure and layout are needed before getChildAt,
        // since a RecyclerView that was never laid out has no child views.
        waitUntil(() -> cards.getAdapter().getItemCount() == 2);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 1000);
        // A card row shows the bank and the card number joined by one space.
        assertEquals("中国建设银行 6217000000000004", ((TextView) cards.getChildAt(0).findViewById(R.id.card_name_tv)).getText().toString());
    }
}
