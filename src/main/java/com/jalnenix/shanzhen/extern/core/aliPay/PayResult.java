package com.jalnenix.shanzhen.extern.core.aliPay;

import java.util.Map;

/**
 * Reads the result map that PayTask.payV2 returns. resultStatus "9000" means paid, "6001"
 * cancelled by the user; anything else is a failure.
 */
public class PayResult {

    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
