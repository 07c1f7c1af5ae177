/*
 * Tests declining a question order from the customise screen as the doctor, against the seeded
 * backend. The customise screen starts the decline screen for a result; the test builds it from
 * that intent, checks that a reason text is required and sends a reason type and text. The decline
 * screen's result code is then fed back to the customise screen, which finishes. Reopening the
 * order shows that the backend kept it declined.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.SZGoodsCustomActivityTest.dialogWith;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.SZGoodsCustomActivityTest.open;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.SZGoodsCustomActivityTest.tapAlertButton;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.signInDoctorWithMicrophone;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Declining an order from the customise screen: a reason type and text; the result closes that screen. */
@RunWith(BackendRunner.class)
@Config(qualifiers = "h2000dp")
public class SZDeclineOrderActivityTest {

    @Before
    public void setUp() {
        // The same sign-in the customise tests use, so their open() helper works here unchanged.
        signInDoctorWithMicrophone();
    }

    @Test
    public void aDeclinedOrderClosesTheCustomiseScreenAndStaysDeclined() {
        // open() waits until the order detail is shown in the list.
        SZGoodsCustomActivity custom = open("WD0003");
        // The bar starts the decline screen for a result with request code 1001, and the test
        // builds that screen from the recorded intent.
        custom.findViewById(R.id.right_bar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(custom).getNextStartedActivityForResult();
        assertEquals(SZDeclineOrderActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);

        SZDeclineOrderActivity decline = Robolectric.buildActivity(SZDeclineOrderActivity.class, started.intent).setup().get();
        ExpandableListView reasons = decline.findViewById(R.id.content_listView);
        // The reason types are offered as three group rows in this order.
        assertEquals(asList("无关问题", "科室分配错误", "其他"), texts(reasons));

        // no reason written: the screen asks for one and sends nothing
        decline.findViewById(R.id.submit_button).performClick();
        idle();
        // The alert's second text is its message, after the title.
        assertEquals("请填写拒单原因，谢谢！", texts(dialogWith(R.id.alert_message_textView).getWindow().getDecorView()).get(1));
        tapAlertButton(R.id.alert_negative_textView);
        // last() gives null here, as no declineOrder request has been received at all.
        assertNull(BackendServer.shared().last(SZCommonServiceEnum.declineOrder.getUrl()));

        // Flat position 1 picks the second reason and shows its text field; it is sent as
        // refuseReasonType 2, one above the position.
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        idle();
        EditText reason = reasons.findViewById(R.id.decline_editText);
        reason.setText("不属于本科室的问题");
        decline.findViewById(R.id.submit_button).performClick();
        // The screen finishes once the decline is sent, so waiting on isFinishing covers the
        // request.
        waitFor(decline::isFinishing);

        Received sent = BackendServer.shared().last(SZCommonServiceEnum.declineOrder.getUrl());
        assertEquals("WD0003", sent.param("orderCode"));
        assertEquals("D001", sent.param("doctorCode"));
        assertEquals("2", sent.param("refuseReasonType"));
        assertEquals("不属于本科室的问题", sent.param("refuseReason"));
        // Result code 1002 is what the customise screen acts on next.
        assertEquals(1002, shadowOf(decline).getResultCode());

        // Feeding that code back under the original intent makes the customise screen finish too.
        shadowOf(custom).receiveResult(started.intent, shadowOf(decline).getResultCode(), null);
        assertTrue(custom.isFinishing());

        // opened again, the order is declined: the question only, nothing to act on
        SZGoodsCustomActivity again = open("WD0003");
        // A declined order lists only the question row, and every control for choosing goods,
        // declining or answering is hidden.
        assertEquals(1, ((ListView) again.findViewById(R.id.content_listView)).getAdapter().getCount());
        assertEquals(View.GONE, again.findViewById(R.id.addittive_textView).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.right_bar).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.chatbarLayout).getVisibility());
    }
}
