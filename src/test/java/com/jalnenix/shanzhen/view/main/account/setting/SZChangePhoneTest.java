/*
 * Walks the three phone-change screens under Robolectric with the BackendRunner backend: the
 * change screen opens the old-number screen, which after SMS verification opens the new-number
 * screen. Every screen is built through open, which keeps its controller so tearDown can destroy
 * it. sendCode reads the code the backend issued, nextDialog waits for a new alert, and started
 * waits for and checks the next screen started for result. Because each screen is built
 * separately, results are fed back by hand with receiveResult, and the validation test counts
 * backend requests to show which inputs never reached the backend.
 */
package com.jalnenix.shanzhen.view.main.account.setting;

import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Changing the bound number: the current number by SMS code and login, then the new one by SMS code and changePhone. */
@RunWith(BackendRunner.class)
public class SZChangePhoneTest {

    /**
     * Every controller made by open, in order, so tearDown can destroy each one.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        signIn("U10001");
        // The number the screens mask and send codes to; the masked form keeps the first three and
        // last four digits, giving 138****0001.
        SZDataManagerUtil.getInstance().setPhoneNumber("13800000001");
    }

    /** Closing the screens ends their SMS countdowns, which would otherwise tick into the next test. */
    @After
    public void tearDown() {
        screens.forEach(ActivityController::destroy);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps "send code" and returns the code the server sent to the number. */
    private static String sendCode(Activity screen, String mobile) {
        screen.findViewById(R.id.smsCode_TextView).performClick();
        // The code is sent asynchronously, so the test waits until the backend has recorded one
        // for that number.
        waitFor(() -> BackendServer.shared().smsCode(mobile) != null);
        return BackendServer.shared().smsCode(mobile);
    }

    /** The next alert shown after this one (loading dialogs are passed over). */
    private static Dialog nextDialog(Dialog before) {
        // Passing the previous alert means a repeat of the same dialog is not taken as new; null
        // accepts the first alert shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_message_textView) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static ShadowActivity.IntentForResult started(Activity screen, Class<?> expected, int requestCode) {
        // The next screen may start only after a backend reply, so the test peeks until it appears
        // before consuming it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    @Test
    public void theCurrentNumberIsVerifiedThenTheNewNumberReplacesIt() {
        SZChangePhoneActivity change = open(SZChangePhoneActivity.class, null);
        assertEquals("138****0001", text(change, R.id.phone_textView));
        change.findViewById(R.id.login_button).performClick();
        // The change screen's button opens the old-number screen under request code 1001.
        ShadowActivity.IntentForResult toOld = started(change, SZOldPhoneActivity.class, 1001);

        SZOldPhoneActivity old = open(SZOldPhoneActivity.class, toOld.intent);
        assertEquals("当前帐号 138****0001，为了保护帐号安全", text(old, R.id.phone_textView));
        type(old, R.id.smsCode_EditText, sendCode(old, "13800000001"));
        // The matched text has the form 5, digit, "s", which shows the countdown from the
        // send-code tap is running.
        waitFor(() -> text(old, R.id.smsCode_TextView).matches("5\\ds"));
        old.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult toNew = started(old, SZNewPhoneActivity.class, 1001);
        // Verifying the current number signs in again, so the session token is no longer the one
        // signIn set, and the VIP flag reads "0".
        assertNotEquals("token-user-10001", SZDataManagerUtil.getInstance().getUserToken());
        assertEquals("0", SZDataManagerUtil.getInstance().getIsVip());

        SZNewPhoneActivity fresh = open(SZNewPhoneActivity.class, toNew.intent);
        type(fresh, R.id.phone_editText, "13800000009");
        type(fresh, R.id.smsCode_EditText, sendCode(fresh, "13800000009"));
        fresh.findViewById(R.id.login_button).performClick();
        // A successful change makes the new-number screen finish itself with result 200 and store
        // the new number.
        waitFor(fresh::isFinishing);
        assertEquals(200, shadowOf(fresh).getResultCode());
        assertEquals("138****0009", SZDataManagerUtil.getInstance().getMaskMobile());
        assertEquals("13800000009", SZDataManagerUtil.getInstance().getPhoneNumber());

        // Each screen finishes with 200 when the screen it started answers 200, so the results
        // pass back one screen at a time.
        shadowOf(old).receiveResult(toNew.intent, 200, null);
        assertTrue(old.isFinishing());
        assertEquals(200, shadowOf(old).getResultCode());
        shadowOf(change).receiveResult(toOld.intent, 200, null);
        assertTrue(change.isFinishing());
        assertEquals(200, shadowOf(change).getResultCode());
    }

    @Test
    public void aShortNumberOrCodeGoesNoFurtherAndAWrongCodeIsRefused() {
        SZOldPhoneActivity old = open(SZOldPhoneActivity.class, null);
        // A five-digit code is rejected with a toast before any request is sent.
        type(old, R.id.smsCode_EditText, "12345");
        old.findViewById(R.id.login_button).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(old, R.id.smsCode_EditText, "123456");
        old.findViewById(R.id.login_button).performClick();
        // A six-digit code that was never sent reaches the backend, which refuses it with an alert
        // and nothing is started.
        Dialog refused = nextDialog(null);
        assertEquals("验证码错误，请重新输入", text(refused, R.id.alert_message_textView));
        assertNull(shadowOf(old).getNextStartedActivity());

        SZNewPhoneActivity fresh = open(SZNewPhoneActivity.class, null);
        // A ten-digit number is refused by both the send-code and the login buttons.
        type(fresh, R.id.phone_editText, "1380000000");
        fresh.findViewById(R.id.smsCode_TextView).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        fresh.findViewById(R.id.login_button).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(fresh, R.id.phone_editText, "13800000009");
        type(fresh, R.id.smsCode_EditText, "12345");
        fresh.findViewById(R.id.login_button).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(fresh, R.id.smsCode_EditText, "123456");
        fresh.findViewById(R.id.login_button).performClick();
        // The earlier alert is passed so the wait ignores the first screen's refusal.
        Dialog sorry = nextDialog(refused);
        assertEquals("抱歉", text(sorry, R.id.alert_title_textView));
        assertEquals("验证码错误，请重新输入", text(sorry, R.id.alert_message_textView));
        assertFalse(fresh.isFinishing());
        // One login request from the old-number screen, one changePhone request from the
        // new-number screen, and no smsCode request, since no send-code tap passed validation.
        assertEquals(1, requests(SZCommonServiceEnum.login));
        assertEquals(1, requests(SZCommonServiceEnum.changePhone));
        assertEquals(0, requests(SZCommonServiceEnum.smsCode));
    }

    @Test
    public void aNumberAlreadyTakenOffersToLogOut() {
        SZNewPhoneActivity fresh = open(SZNewPhoneActivity.class, null);
        // A number already bound to another account, the one masked as 138****0002 in the account
        // tab tests.
        type(fresh, R.id.phone_editText, "13800000002");
        type(fresh, R.id.smsCode_EditText, sendCode(fresh, "13800000002"));
        fresh.findViewById(R.id.login_button).performClick();
        Dialog offer = nextDialog(null);
        assertEquals("温馨提示", text(offer, R.id.alert_title_textView));
        assertEquals("手机号138****0002已注册，请退出登录后使用该手机号登录", text(offer, R.id.alert_message_textView));
        assertEquals("取消", text(offer, R.id.alert_negative_textView));
        // Accepting the offer clears the session to an empty string and finishes the screen with
        // 200.
        offer.findViewById(R.id.alert_positive_textView).performClick();
        assertEquals("", SZDataManagerUtil.getInstance().getSession());
        assertTrue(fresh.isFinishing());
        assertEquals(200, shadowOf(fresh).getResultCode());
    }

    /**
     * Same as the Activity overload, for views inside an alert dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
