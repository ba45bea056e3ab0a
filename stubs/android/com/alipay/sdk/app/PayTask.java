// Stand-in for the Alipay SDK: PayTask answers in the Alipay app's place; unpaid ("6001", user
// cancelled) unless a test has set AlipayStandIn.paidForTests.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call; must not run on the main thread. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (AlipayStandIn.paidForTests) {
            result.put("resultStatus", "9000");
            result.put("result", paidResult(orderInfo));
            result.put("memo", "");
        } else {
            // Answers at once without showing any payment screen, where the real SDK hands the
            // order to Alipay and waits for the user.
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }

    /** The app-pay answer: the order's app id, trade number and amount, with an Alipay trade number. */
    private static String paidResult(String orderInfo) {
        Map<String, String> params = new HashMap<>();
        if (orderInfo != null) {
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }
        try {
            JSONObject biz = new JSONObject(params.containsKey("biz_content") ? params.get("biz_content") : "{}");
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", params.containsKey("app_id") ? params.get("app_id") : "");
            response.put("out_trade_no", biz.optString("out_trade_no", ""));
            response.put("trade_no", String.valueOf(ThreadLocalRandom.current().nextLong(1000000000000L, 10000000000000L)));
            response.put("total_amount", biz.optString("total_amount", ""));
            JSONObject answer = new JSONObject();
            answer.put("alipay_trade_app_pay_response", response);
            // The answer carries no sign field, unlike the real SDK's result, which comes signed.
            answer.put("sign_type", params.containsKey("sign_type") ? params.get("sign_type") : "RSA2");
            return answer.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
