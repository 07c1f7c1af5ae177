/*
 * Runs the cashier for a pay order alone, with PayTask answering "9000". It checks that the Alipay
 * choice reaches payOrder, that the paid answer brings a syncPay for the same pay order, and that
 * SZPaySucceedActivity starts with the order code belonging to that pay order.
 */
package com.alipay.sdk.app;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.pay.SZPayActivity;
import com.jalnenix.shanzhen.view.extern.pay.SZPaySucceedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The cashier's Alipay path when Alipay answers paid (the stand-in's answer, set from this package). */
@RunWith(BackendRunner.class)
public class SZPayActivityAlipayPaidTest {

    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<SZPayActivity> controller;

    @After
    public void tearDown() {
        PayTask.answer = "6001";
        controller.pause().stop().destroy();
    }

    @Test
    public void alipaysPaidAnswerForAPayOrderAloneAsksSyncPayForTheOrderThenShowsTheSuccessPage() {
        signIn("U10001");
        // Set before the activity is built, so every Alipay call in this test sees the paid
        // answer.
        PayTask.answer = "9000";
        controller = Robolectric.buildActivity(SZPayActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SZPayActivity.class).putExtra("payOrderCode", "PO20240002")).setup();
        SZPayActivity pay = controller.get();
        // Waits until the order details from the backend are shown before a payment method is
        // chosen.
        waitFor(() -> ((TextView) pay.findViewById(R.id.order_textView)).getText().toString().equals("图文问诊-刘洋"));

        pay.findViewById(R.id.bg2_view).performClick();
        pay.findViewById(R.id.sz_button).performClick();
        // Waiting for the success page to start lets the asserts below read both the payOrder and
        // the syncPay requests.
        waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        assertEquals("ALIPAY", BackendServer.shared().last(SZCommonServiceEnum.payOrder.getUrl()).param("payType"));
        assertEquals("PO20240002", BackendServer.shared().last(SZCommonServiceEnum.syncPay.getUrl()).param("payOrderCode"));
        ShadowActivity.IntentForResult succeeded = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(SZPaySucceedActivity.class.getName(), succeeded.intent.getComponent().getClassName());
        // The extra carries the order code AO20240002, not the pay order code PO20240002 that the
        // screen was opened with.
        assertEquals("AO20240002", succeeded.intent.getStringExtra("orderCode"));
    }
}
