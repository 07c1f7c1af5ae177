package com.jalnenix.shanzhen.view.main.account.order;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Ask order detail: askOrderDetail of the order the list row names, then on to the consultation. */
@RunWith(BackendRunner.class)
public class SZAskOrderDetailActivityTest {

    @Before
    public void setUp() {
        BackendServer.shared().reset();
    }

    private static SZAskOrderDetailActivity open(String orderCode) {
        Intent intent = new Intent().putExtra("orderCode", orderCode);
        return Robolectric.buildActivity(SZAskOrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void theDetailShowsTheOrderWithItsPictureAndOpensTheConsultation() {
        signIn("U10001");
        SZAskOrderDetailActivity detail = open("AO20240001");
        View submit = detail.findViewById(R.id.submit_button);
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        idle();
        assertEquals("订单详情", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Arrays.asList("体检报告显示血压偏高，需要吃药吗？", "订单号码：AO20240001", "提问时间：2024-05-18 09:30:00",
                "原价：￥29.00", "优惠金额：￥0.00", "支付时间：2024-05-18 09:31:00", "订单状态：待诊断"),
                texts(detail.findViewById(R.id.content_listView)));
        waitFor(() -> BackendServer.shared().last("/static/ask/AO20240001_1.png") != null);

        submit.performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.jalnenix.shanzhen.view.main.ask.SZAskDetailActivity", chat.getComponent().getClassName());
        assertEquals("AO20240001", chat.getStringExtra("orderCode"));
    }

    @Test
    public void anotherUsersOrderIsRefused() {
        signIn("U10003");
        SZAskOrderDetailActivity detail = open("AO20240001");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_message_textView) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("订单不存在", ((TextView) alert.findViewById(R.id.alert_message_textView)).getText().toString());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.submit_button).getVisibility());
    }
}
