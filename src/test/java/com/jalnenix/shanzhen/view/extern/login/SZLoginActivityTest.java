/*
 * Exercises the SMS-code login screen through its views and checks what reaches the BackendServer
 * and what ends up in SZDataManagerUtil. Each test gets a freshly set-up screen from setUp, with
 * the protocol status already stored, and the phone, send and code views are looked up once there.
 * A successful login must finish the screen with result 200, store the session fields and then
 * record consent to both protocols. A refused code must leave the session empty and the screen
 * open. The link tests check which hybrid page each protocol title opens, depending on whether the
 * protocol answers arrived.
 */
package com.jalnenix.shanzhen.view.extern.login;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login by SMS code, opened for result with no extras by the screens that need a session. */
@RunWith(BackendRunner.class)
public class SZLoginActivityTest {

    /**
     * The login service's URL, the key under which server.last finds the login request the screen
     * sent.
     */
    private static final String LOGIN = SZCommonServiceEnum.login.getUrl();

    private final BackendServer server = BackendServer.shared();
    /**
     * Kept so tearDown can destroy the screen that setUp built; login is the activity it controls.
     */
    private ActivityController<SZLoginActivity> screen;
    private SZLoginActivity login;
    private TextView phone;
    private TextView send;
    private TextView code;

    @Before
    public void setUp() {
        SZDataManagerUtil.getInstance().setUserProtocolStatus(2); // agreed on the main screen
        // setup() runs create, start and resume, so the layout is inflated before the views are
        // looked up below.
        screen = Robolectric.buildActivity(SZLoginActivity.class).setup();
        login = screen.get();
        phone = login.findViewById(R.id.phone_editText);
        // send is the text view that both requests the SMS code and shows the countdown.
        send = login.findViewById(R.id.smsCode_TextView);
        code = login.findViewById(R.id.smsCode_EditText);
    }

    /** Closing the screen ends its SMS countdown, which would otherwise tick into the next test. */
    @After
    public void tearDown() {
        screen.destroy();
    }

    private void tapLogin() {
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void anSmsCodeLogsInStoresTheSessionAndAnswers200() {
        phone.setText("13800000002");
        send.performClick();
        // Waits until the server has issued a code for this number and the button text shows a
        // two-digit number starting with 5 followed by 秒, which shows the first tap was accepted.
        waitFor(() -> server.smsCode("13800000002") != null && send.getText().toString().matches("5\\d秒"));
        send.performClick(); // during the countdown: nothing more is sent
        // The code typed is the one the server issued for this number, so the login request can
        // succeed.
        code.setText(server.smsCode("13800000002"));
        // Without the ticked protocol box, login stops at the tick-the-protocol message checked in
        // the next test.
        login.findViewById(R.id.protocol_checkBox).performClick();
        tapLogin();

        // The screen finishes itself on success; the result is read only after that.
        waitFor(login::isFinishing);
        assertEquals(200, shadowOf(login).getResultCode());
        assertEquals("SZLoginActivity", shadowOf(login).getResultIntent().getStringExtra("pageName"));
        Received sent = server.last(LOGIN);
        assertEquals("13800000002", sent.param("mobile"));
        // usf is sent as 208, the same value the token refresh sends in the startup services test.
        assertEquals("208", sent.param("usf"));
        SZDataManagerUtil prefs = SZDataManagerUtil.getInstance();
        String token = prefs.getUserToken();
        assertEquals("U10002", prefs.getUserId());
        // The stored token must not be this value, and whatever token is stored is the one the vip
        // request then carries.
        assertNotEquals("token-vip-10002", token);
        assertEquals("138****0002", prefs.getMaskMobile());
        assertEquals("M10002", prefs.getMemberCode());
        assertEquals("13800000002", prefs.getPhoneNumber());
        assertEquals("1", prefs.getIsVip());
        assertEquals("0", prefs.getIsDoctor());
        assertEquals(token, server.last(SZCommonServiceEnum.vip.getUrl()).param("szUserToken"));

        // The consent record is sent after the login answer, so it is waited for on its own rather
        // than assumed by the time the screen finishes.
        waitFor(() -> server.last(SZCommonServiceEnum.protocolRecord.getUrl()) != null);
        Received record = server.last(SZCommonServiceEnum.protocolRecord.getUrl());
        // Both protocols are recorded in one request as a comma-separated list, signed with the
        // new session's token.
        assertEquals("P0001,P0008", record.param("protocolCodeListStr"));
        assertEquals("1", record.param("contentType"));
        assertEquals(token, record.param("szUserToken"));
        // One SMS request in total: the tap during the countdown sent nothing.
        assertEquals(1, requests(SZCommonServiceEnum.smsCode));
    }

    @Test
    public void mistakesShowTheirMessageAndAWrongCodeIsRefusedWithoutASession() {
        // Ten digits: the send button and the login button both refuse it with the same message.
        phone.setText("1380000000");
        send.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion can only pass on a toast raised by the login tap.
        ShadowToast.reset();
        tapLogin();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        phone.setText("13800000001");
        // Five digits fail the code check. Six digits pass it, and the unticked box is reported
        // next, so the checks run phone, then code, then protocol.
        code.setText("12345");
        tapLogin();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        code.setText("123456");
        tapLogin();
        assertEquals("请勾选协议", ShadowToast.getTextOfLatestToast());

        send.performClick();
        waitFor(() -> server.smsCode("13800000001") != null);
        String issued = server.smsCode("13800000001");
        // Picks a six-digit code that always differs from the issued one.
        code.setText(issued.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.protocol_checkBox).performClick();
        tapLogin();
        // The refusal comes as a dialog, so the test waits until one is showing and has the
        // message view.
        waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing() && shown.findViewById(R.id.alert_message_textView) != null;
        });
        assertEquals("验证码错误，请重新输入",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message_textView)).getText().toString());
        // After the refused code no session is stored and the screen stays open.
        assertEquals("", SZDataManagerUtil.getInstance().getSession());
        assertFalse(login.isFinishing());
        // One SMS and one login request: the earlier refused taps never reached the server.
        assertEquals(1, requests(SZCommonServiceEnum.smsCode));
        assertEquals(1, requests(SZCommonServiceEnum.login));
    }

    @Test
    public void theProtocolLinksOpenTheirPages() {
        // Waits until privacy version "3" is stored, after which the protocol answers have been
        // handled and the links can open pages.
        waitFor(() -> SZDataManagerUtil.getInstance().getPrivacyProtocolVersion().equals("3"));
        TextView links = login.findViewById(R.id.protocol_textView);
        Spanned text = (Spanned) links.getText();
        String[] titles = {"《示例用户协议》", "《隐私政策》"};
        String[] pages = {"protocol/user_agreement_v2.html", "protocol/privacy_policy_v3.html"};
        for (int k = 0; k < titles.length; k++) {
            // One character into the title, so getSpans returns the span covering the title and
            // not one that merely ends where the title starts; a missing title gives -1 + 1 = 0.
            int at = text.toString().indexOf(titles[k]) + 1;
            // Calls the span's onClick directly, as a tap on that text would.
            text.getSpans(at, at, ClickableSpan.class)[0].onClick(links);
            ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();
            assertEquals(SZHybridActivity.class.getName(), page.intent.getComponent().getClassName());
            // Each title opens the static host plus its own page: user agreement v2 and privacy
            // policy v3.
            assertEquals("https://static.app.example/" + pages[k], page.intent.getStringExtra("h5URL"));
            // 0x3E9 is 1001 in decimal, the same request code the About screen's pages are opened
            // with.
            assertEquals(0x3E9, page.requestCode);
        }
    }

    @Test
    public void theProtocolLinksDoNothingWhileTheProtocolsAreNotLoaded() throws Exception {
        // Makes the protocol service answer with an error code and message.
        server.fail(SZCommonServiceEnum.protocol.getUrl(), "SE9999", "系统繁忙");
        // Counted before starting, because setUp's screen has already asked; waiting for the count
        // to grow ties the wait to the new screen.
        int asked = requests(SZCommonServiceEnum.protocol);
        // A second screen, built after the failure was set up.
        SZLoginActivity unloaded = Robolectric.buildActivity(SZLoginActivity.class).setup().get();
        waitFor(() -> requests(SZCommonServiceEnum.protocol) > asked);
        // Lets the server finish answering and the main looper run the error handling, so the taps
        // below come after it.
        server.awaitIdle();
        idle();
        TextView links = unloaded.findViewById(R.id.protocol_textView);
        Spanned text = (Spanned) links.getText();
        for (String title : new String[] {"《示例用户协议》", "《隐私政策》"}) {
            int at = text.toString().indexOf(title) + 1;
            text.getSpans(at, at, ClickableSpan.class)[0].onClick(links);
        }
        // Neither link started any screen.
        assertNull(shadowOf(unloaded).getNextStartedActivityForResult());
    }
}
