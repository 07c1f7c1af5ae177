/*
 * Runs SZPayActivity's WeChat path with the WeChat answer set to ERR_OK; the test lives in this
 * package so it can set WXAPIFactory's answer field. Pressing the pay button makes the cashier
 * start WXPayEntryActivity with the answer intent, and building that activity passes the paid
 * result back to the cashier. The cashier must then open SZPaySucceedActivity for the order
 * without calling syncPay. Once that page returns, the cashier must finish with RESULT_OK and the
 * order code.
 */
package com.tencent.mm.sdk.openapi;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.pay.SZPayActivity;
import com.jalnenix.shanzhen.view.extern.pay.SZPaySucceedActivity;
import com.jalnenix.shanzhen.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The cashier's WeChat path when WeChat answers paid (the stand-in's answer, set from this package). */
@RunWith(BackendRunner.class)
public class SZPayActivityWeChatPaidTest {

    private ActivityController<SZPayActivity> controller;

    @After
    public void tearDown() {
        // The answer is static, so it is reset to cancelled to keep later tests from inheriting a
        // paid answer; the cashier is then taken through its remaining lifecycle.
        WXAPIFactory.answer = BaseResp.ErrCode.ERR_USER_CANCEL;
        controller.pause().stop().destroy();
    }

    @Test
    public void weChatsPaidAnswerReachesTheCashierWhichShowsTheSuccessPageAndReturnsTheOrder() {
        signIn("U10001");
        WXAPIFactory.answer = BaseResp.ErrCode.ERR_OK;
        // payOrderCode names the payment, and orderCode names the order that the success page and
        // the result must carry.
        controller = Robolectric.buildActivity(SZPayActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SZPayActivity.class).putExtra("payOrderCode", "PO20240002").putExtra("orderCode", "AO20240002")).setup();
        SZPayActivity pay = controller.get();
        // Waiting for the price 49.00 shows the order details have loaded before the pay button is
        // pressed.
        waitFor(() -> ((TextView) pay.findViewById(R.id.price_textView)).getText().toString().equals("49.00"));

        pay.findViewById(R.id.sz_button).performClick();
        // The start follows a backend round trip, so the test waits for it instead of reading at
        // once.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent answer = shadowOf(pay).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Setting up WXPayEntryActivity with the answer intent is all that is needed for the paid
        // result to reach the cashier, as the next lines check.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();

        ShadowActivity.IntentForResult succeeded = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(SZPaySucceedActivity.class.getName(), succeeded.intent.getComponent().getClassName());
        assertEquals("AO20240002", succeeded.intent.getStringExtra("orderCode"));
        // With a default of true, the check fails if isFree is missing, so it proves the extra is
        // set to false.
        assertFalse(succeeded.intent.getBooleanExtra("isFree", true));
        // The paid answer must lead to the success page without any syncPay request to the
        // backend.
        assertNull(BackendServer.shared().last(SZCommonServiceEnum.syncPay.getUrl()));

        SZPaySucceedActivity page = Robolectric.buildActivity(SZPaySucceedActivity.class, succeeded.intent).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains("支付成功"));
        page.findViewById(R.id.next_button).performClick();
        // Robolectric does not pass a finished page's result to its caller, so the test hands the
        // page's result code and intent to the cashier itself.
        shadowOf(pay).receiveResult(succeeded.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals("AO20240002", shadowOf(pay).getResultIntent().getStringExtra("orderCode"));
    }
}
