// Stand-in for com.alipay.sdk.app.PayTask of the Alipay SDK. Alipay is a billing service, so this
// never pays: payV2 answers resultStatus "6001" (the user left the payment), as when nothing is
// paid. Only tests call setPaid(true) to have it answer "9000" (paid) with a result string.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid = false;
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: true makes every later payV2 answer paid, false (the default) unpaid.
     */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    /**
     * Answers at once with the keys AlipayResult reads: resultStatus, result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Log.d("PayTask", activity.getClass().getSimpleName() + " payV2: " + orderInfo);
        Map<String, String> result = new HashMap<>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"},"
                    + "\"order_info\":\"" + orderInfo.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }
}
