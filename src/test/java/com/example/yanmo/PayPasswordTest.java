/*
 * Tests for the pay password: setting it in SetPaypwActivity, changing it in PassWordActivity, and
 * entering it on the keypad dialog that DingDanActivity opens for a balance purchase. Digits are
 * entered by clicking the keypad's buttons, and each result is read from the toast the action
 * produces, with waitUntil running the main looper until the server's reply has been handled.
 * SettingActivity starts its next screen only after a reply, so fromSettingsWhenReplied polls for
 * the started intent before it replays it.
 */
package com.example.yanmo;

import static com.example.yanmo.WalletTest.fromSettings;
import static com.example.yanmo.WalletTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting and changing the pay password, and the balance purchase that then takes it. */
public class PayPasswordTest extends StandInTest {
    /**
     * Indexed by digit, so KEYS[7] is pay_key_7.
     */
    private static final int[] KEYS = {R.id.pay_key_0, R.id.pay_key_1, R.id.pay_key_2, R.id.pay_key_3, R.id.pay_key_4,
            R.id.pay_key_5, R.id.pay_key_6, R.id.pay_key_7, R.id.pay_key_8, R.id.pay_key_9};

    /** Types the digits on a pay_key keypad (in an activity or a dialog) and confirms. */
    private static void type(android.view.View keypad, String digits) {
        // d - '0' turns the character '3' into index 3; a non-digit character would fall outside
        // the array.
        for (char d : digits.toCharArray()) keypad.findViewById(KEYS[d - '0']).performClick();
        keypad.findViewById(R.id.pay_key_queren).performClick();
    }

    private static String toastAfter(Runnable action) {
        // Clearing earlier toasts first means the wait ends only on the toast this action
        // produces.
        ShadowToast.reset();
        action.run();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingThePayPasswordTakesTheSameSixDigitsTwice() {
        logIn("13800000003");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_zh).performClick();
        // With no pay password set yet, setting_zh shows an AlertDialog, and its positive button
        // leads to SetPaypwActivity.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetPaypwActivity.class.getName(), next.getComponent().getClassName());
        SetPaypwActivity setpw = Robolectric.buildActivity(SetPaypwActivity.class, next).setup().get();
        // The keypad lives in the activity's own window, so the decor view serves as the root for
        // the key lookups.
        android.view.View keypad = setpw.getWindow().getDecorView();
        // Entries alternate between password and confirmation: 112233 then 112234 is the mismatch,
        // and the next two entries match.
        type(keypad, "112233");
        assertEquals("两次密码不相同", toastAfter(() -> type(keypad, "112234")));
        type(keypad, "112233");
        assertEquals("设置成功", toastAfter(() -> type(keypad, "112233")));
        // now set, so settings opens the change screen, which takes 112233 as the old password
        PassWordActivity change = fromSettingsWhenReplied(R.id.setting_zh);
        // changePw fills the new and repeat fields with the same value, so only the old-password
        // check decides the outcome.
        assertEquals("修改成功", toastAfter(() -> changePw(change, "112233", "445566")));
    }

    @Test
    public void changingThePayPasswordChecksTheOldAndABalancePurchaseTakesTheNew() {
        // This account starts with pay password 123456, as the successful change below shows.
        logIn("13900000004");
        PassWordActivity change = fromSettingsWhenReplied(R.id.setting_zh);
        assertEquals("原密码错误", toastAfter(() -> changePw(change, "654321", "246810")));
        assertEquals("修改成功", toastAfter(() -> changePw(change, "123456", "246810")));

        // buying 素描基础 (19.90, by 13800000001) from the balance
        Intent order = new Intent().putExtra("price", "19.90").putExtra("username", "13800000001")
                .putExtra("kjname", "file/2_素描基础.pdf").putExtra("fmpath", "file/2_素描基础.pdf").putExtra("courid", "2");
        DingDanActivity dingdan = Robolectric.buildActivity(DingDanActivity.class, order).setup().get();
        dingdan.findViewById(R.id.btn_order).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog keypad = ShadowDialog.getLatestDialog();
        // Cleared so that a null toast afterwards means the old password produced no toast at all.
        ShadowToast.reset();
        type(keypad.getWindow().getDecorView(), "123456");
        // A fixed 1500 ms wait, because the expected outcome is the absence of a toast, which
        // waitUntil alone cannot detect.
        long settle = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Six deletes clear the six digits still in the dialog before the new password is typed.
        for (int i = 0; i < 6; i++) keypad.findViewById(R.id.pay_key_delete).performClick();
        assertEquals("支付成功", toastAfter(() -> type(keypad.getWindow().getDecorView(), "246810")));
    }

    private PassWordActivity fromSettingsWhenReplied(int id) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(id).performClick();
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PassWordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PassWordActivity.class, next).setup().get();
    }

    /**
     * The same new value goes into pwd_et_new and pwd_et_again before pwd_btn_qr confirms.
     */
    private static void changePw(PassWordActivity change, String old, String now) {
        ((EditText) change.findViewById(R.id.pwd_et_old)).setText(old);
        ((EditText) change.findViewById(R.id.pwd_et_new)).setText(now);
        ((EditText) change.findViewById(R.id.pwd_et_again)).setText(now);
        change.findViewById(R.id.pwd_btn_qr).performClick();
    }
}
