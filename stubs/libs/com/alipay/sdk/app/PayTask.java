/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which no registry serves.
 * A small replacement written from this app's calls, not the library's code, and not a payment
 * service: it never pays. An empty order string answers "4000" (order failed); any other order
 * answers `answer`, "6001" (user cancelled) unless a test in this package sets it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** The status given to a well-formed order; only a test in this package may change it. */
    static String answer = "6001";

    /** The activity would host the real SDK's pages; this stand-in shows none. */
    public PayTask(Activity activity) {
    }

    /** Answers at once with "resultStatus", "result" and "memo"; showLoading is not used. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = orderInfo == null || orderInfo.trim().isEmpty() ? "4000" : answer;
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", memo(status));
        return result;
    }

    private static String memo(String status) {
        switch (status) {
            case "9000":
                return "";
            case "4000":
                return "订单支付失败";
            case "6001":
                return "用户中途取消";
            default:
                return "支付未完成";
        }
    }
}
