/*
 * Checks that an Alipay payment started by a web page's configPayAction call answers the page
 * through configPayCallbackAction with the status that matches PayTask.answer. It also checks that
 * each payment sends one directPay request carrying the pay order code and the ALIPAY type.
 */
package com.alipay.sdk.app;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.view.extern.hybrid.HybridPage;
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Paying from a web page with Alipay. In this package because only a test here may make the PayTask
 * stand-in answer other than "cancelled".
 */
@RunWith(BackendRunner.class)
public class SZHybridActivityAlipayTest {

    @After
    public void tearDown() {
        // Puts back "6001", the answer other tests run with, so a case set here does not carry
        // over into them.
        PayTask.answer = "6001";
    }

    @Test
    public void theAlipayAnswerGoesBackToThePage() throws Exception {
        signIn("U10001");
        SZHybridActivity page = Robolectric.buildActivity(SZHybridActivity.class,
                new Intent().putExtra("h5URL", "https://api.clinic.example/app/checkup/pay")).setup().get();
        HybridPage js = new HybridPage(page.findViewById(R.id.h5_webView));

        // Each row holds the answer PayTask gives, then the status the page must receive.
        String[][] cases = {{"9000", "SUCCEED"}, {"6001", "CANCEL"}, {"8000", "FAIL"}};
        for (String[] c : cases) {
            PayTask.answer = c[0];
            js.call("configPayAction", "{\"orderCode\":\"CO20240101\",\"payOrderCode\":\"PC20240101\",\"type\":\"ALIPAY\"}");
            waitFor(() -> js.called("configPayCallbackAction") != null);
            assertEquals(c[0], c[1], new JSONObject(js.called("configPayCallbackAction")).getString("status"));

            Received pay = BackendServer.shared().last("/sz-c-gi/pay/directPay");
            assertEquals("ALIPAY", pay.param("payType"));
            assertEquals("PC20240101", pay.param("payOrderCode"));
        }
        // One directPay per case, so three calls make three requests; the count starts at zero
        // because the server's record is reset before each test.
        assertEquals(cases.length, BackendServer.shared().received().stream()
                .filter(r -> r.path.equals("/sz-c-gi/pay/directPay")).count());
    }
}
