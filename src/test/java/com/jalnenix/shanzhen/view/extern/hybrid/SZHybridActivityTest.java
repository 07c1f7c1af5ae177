/*
 * Tests SZHybridActivity through the shadow of its WebView. Each test opens the screen with an
 * h5URL extra, then either calls the WebViewClient and WebChromeClient directly or plays the
 * page's bridge with HybridPage, reading replies from the last script the WebView ran. Screens the
 * page starts are captured with getNextStartedActivity or its ForResult form, and their results
 * come back through receiveResult; this is how login, reload, going back and pay outcomes reach
 * the page. Steps that use the backend, VIP and pay, poll with waitFor and then check the request
 * the backend recorded.
 */
package com.jalnenix.shanzhen.view.extern.hybrid;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.utils.SZDateUtil;
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity;
import com.jalnenix.shanzhen.view.main.SZMainActivity;
import com.jalnenix.shanzhen.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A web page screen (SZHybridActivity, opened with "h5URL") and what its page asks of the app over the JS bridge. */
@RunWith(BackendRunner.class)
public class SZHybridActivityTest {

    /**
     * The starting page; its host is one the session tests expect to be given the session, and its
     * orderCode matches the order paid in the pay tests.
     */
    private static final String URL = "https://api.clinic.example/app/checkup/pay?orderCode=CO20240101";

    private static SZHybridActivity open(String url) {
        // The Intent names no component; Robolectric's buildActivity fills in the activity class.
        return Robolectric.buildActivity(SZHybridActivity.class, new Intent().putExtra("h5URL", url)).setup().get();
    }

    private static WebView web(SZHybridActivity page) {
        return page.findViewById(R.id.h5_webView);
    }

    @Test
    public void thePageLoadsItsUrlShowsItsTitleAndOpensOwnLinksInANewPage() {
        SZHybridActivity page = open(URL);
        WebView web = web(page);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // Mixed content is never allowed, so this HTTPS page cannot load HTTP subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        TextView title = page.findViewById(R.id.toolbar_title);
        // A plain title is copied to the toolbar, but a title that is itself a URL leaves the
        // toolbar empty.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "体检套餐支付");
        assertEquals("体检套餐支付", title.getText().toString());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "https://api.clinic.example/app/checkup/pay");
        assertEquals("", title.getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links are sorted four ways: the page's own URL and another host's page stay in the
        // WebView (false); the article link is swallowed and starts no screen; tel: starts a VIEW
        // intent for the dialer; a static-host link opens a new SZHybridActivity with request code
        // 1001.
        assertFalse(client.shouldOverrideUrlLoading(web, URL));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.partner.example/news/1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://mp.weixin.qq.com/s/c_Pmji9LdyDvlXoeguF13A"));
        assertNull(shadowOf(page).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4008000000"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008000000", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://static.clinic.example/app/report/index?id=7"));
        ShadowActivity.IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SZHybridActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("https://static.clinic.example/app/report/index?id=7", next.intent.getStringExtra("h5URL"));
        assertEquals(1001, next.requestCode);

        // Back from that page, this one is told to reload.
        HybridPage js = new HybridPage(web);
        // Result 200 with pageName SZHybridActivity means the child page closed; the parent then
        // calls the page's configClickCallbackAction with RELOAD and stays open.
        shadowOf(page).receiveResult(next.intent, 200, new Intent().putExtra("pageName", "SZHybridActivity"));
        assertEquals("{\"action\":\"RELOAD\"}", js.called("configClickCallbackAction"));
        assertFalse(page.isFinishing());
    }

    /** The bridge itself: a message the page queues reaches the handler registered under its name, and the answer comes back. */
    @Test
    public void aMessageFromThePageReachesItsHandlerAndTheAnswerComesBack() throws Exception {
        // The device token is set before opening, because configAppAction answers with the stored
        // device token and version "1".
        SZDataManagerUtil.getInstance().setDeviceToken("device-7");
        SZHybridActivity page = open(URL);
        HybridPage js = new HybridPage(web(page));

        String id = js.call("configAppAction", null);
        // The answer is a JSON object sent as a string, so it is parsed a second time.
        JSONObject app = new JSONObject((String) js.answer(id));
        assertEquals("device-7", app.getString("deviceToken"));
        assertEquals("1", app.getString("version"));

        // A handler name nobody registered gets no answer in the page.
        assertNull(js.answer(js.call("noSuchAction", "{}")));
    }

    @Test
    public void thePageAsksForTheSessionLogsInAndLogsOut() throws Exception {
        SZHybridActivity page = open(URL);
        HybridPage js = new HybridPage(web(page));
        // With nobody signed in, SESSION answers an empty string.
        assertEquals("", js.answer(js.call("configSessionAction", "{\"action\":\"SESSION\"}")));

        // LOGIN starts the login screen with request code 1002 and holds the callback, so there is
        // no answer until the login result comes back.
        String login = js.call("configSessionAction", "{\"action\":\"LOGIN\"}");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SZLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1002, started.requestCode);
        assertNull(js.answer(login));

        signIn("U10001");
        // Signing in first and then delivering result 200 with pageName SZLoginActivity makes the
        // held LOGIN callback answer with the session, the same JSON a later SESSION call returns.
        shadowOf(page).receiveResult(started.intent, 200, new Intent().putExtra("pageName", "SZLoginActivity"));
        JSONObject session = new JSONObject((String) js.answer(login));
        assertEquals("U10001", session.getString("szUserId"));
        assertEquals("token-user-10001", session.getString("szUserToken"));
        assertEquals(session.toString(), new JSONObject((String) js.answer(
                js.call("configSessionAction", "{\"action\":\"SESSION\"}"))).toString());

        // LOGOUT clears the stored session and finishes the screen.
        js.call("configSessionAction", "{\"action\":\"LOGOUT\"}");
        assertTrue(page.isFinishing());
        assertEquals("", SZDataManagerUtil.getInstance().getSession());
    }

    @Test
    public void aPageOfAnotherHostReachedByALinkIsNotGivenTheSession() {
        SZHybridActivity page = open(URL);
        WebView web = web(page);
        // The other host's link stays in this WebView, and loadUrl then sets it as the WebView's
        // page; bridge calls from it get no session, not even after a successful login.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.partner.example/news/1"));
        web.loadUrl("https://www.partner.example/news/1");
        HybridPage js = new HybridPage(web);
        String login = js.call("configSessionAction", "{\"action\":\"LOGIN\"}");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        signIn("U10001");
        shadowOf(page).receiveResult(started.intent, 200, new Intent().putExtra("pageName", "SZLoginActivity"));
        assertNull(js.answer(login));
        assertNull(js.answer(js.call("configSessionAction", "{\"action\":\"SESSION\"}")));
    }

    @Test
    public void theVipStateComesFromTheBackendAndNoSessionAsksNothing() throws Exception {
        SZHybridActivity page = open(URL);
        HybridPage js = new HybridPage(web(page));
        // With no session, configVipAction sends no VIP query to the backend.
        js.call("configVipAction", null);
        assertNull(BackendServer.shared().last("/sz-c-gi/vip/queryVipUserInfo"));

        // A login stores isVip "0" until vip answers; U10002 is a VIP.
        SZDataManagerUtil.getInstance().setSession("138****0002", "U10002", "token-vip-10002", "M10002", "0", "0");
        SZDataManagerUtil.getInstance().setSessionTimestamp(SZDateUtil.getCurrentTimeSeconds());
        // Now the VIP query goes out with the session's user id and token; its answer both reaches
        // the page and overwrites the stored isVip, turning "0" into "1".
        String id = js.call("configVipAction", null);
        waitFor(() -> js.answer(id) != null);
        assertEquals("1", new JSONObject((String) js.answer(id)).getString("isVip"));
        assertEquals("1", SZDataManagerUtil.getInstance().getIsVip());
        Received vip = BackendServer.shared().last("/sz-c-gi/vip/queryVipUserInfo");
        assertEquals("U10002", vip.param("szUserId"));
        assertEquals("token-vip-10002", vip.param("szUserToken"));
    }

    @Test
    public void thePageGoesBackOneOrTwoPagesOrHome() {
        SZHybridActivity first = open(URL);
        // A static-host link opens a second screen, built here as a real activity so the two
        // screens can pass results to each other.
        assertTrue(shadowOf(web(first)).getWebViewClient()
                .shouldOverrideUrlLoading(web(first), "https://static.clinic.example/app/checkup/result"));
        ShadowActivity.IntentForResult opened = shadowOf(first).getNextStartedActivityForResult();
        SZHybridActivity second = Robolectric.buildActivity(SZHybridActivity.class, opened.intent).setup().get();

        HybridPage js = new HybridPage(web(second));
        // TWO finishes the second screen with result 5001; delivered to the first screen, that
        // code finishes it too with 200, so two pages close.
        assertEquals("Response from configBackPageAction!", js.answer(js.call("configBackPageAction", "{\"action\":\"TWO\"}")));
        assertTrue(second.isFinishing());
        assertEquals(5001, shadowOf(second).getResultCode());
        shadowOf(first).receiveResult(opened.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertTrue(first.isFinishing());
        assertEquals(200, shadowOf(first).getResultCode());

        SZHybridActivity page = open(URL);
        js = new HybridPage(web(page));
        // HOME starts the main screen with FLAG_ACTIVITY_CLEAR_TOP and leaves this page open.
        js.call("configBackPageAction", "{\"action\":\"HOME\"}");
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(SZMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(page.isFinishing());
        // ONE only finishes the current page.
        js.call("configBackPageAction", "{\"action\":\"ONE\"}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void theRightBarShowsThePagesTitleAndItsClickGoesBackToThePage() {
        SZHybridActivity page = open(URL);
        TextView rightBar = page.findViewById(R.id.right_bar);
        // The right bar starts hidden; configRightBarAction shows it with the given title, and a
        // click goes back to the page as a RIGHT_BAR click callback.
        assertEquals(View.INVISIBLE, rightBar.getVisibility());

        HybridPage js = new HybridPage(web(page));
        assertEquals("Response from configRightBarAction!",
                js.answer(js.call("configRightBarAction", "{\"title\":\"分享\"}")));
        assertEquals(View.VISIBLE, rightBar.getVisibility());
        assertEquals("分享", rightBar.getText().toString());

        rightBar.performClick();
        assertEquals("{\"action\":\"RIGHT_BAR\"}", js.called("configClickCallbackAction"));
    }

    @Test
    public void aWeChatPayThatIsNotPaidTellsThePageCancelled() throws Exception {
        signIn("U10001");
        SZHybridActivity page = open(URL);
        HybridPage js = new HybridPage(web(page));
        // The pay handler answers at once, before any payment; the outcome reaches the page later
        // through configPayCallbackAction.
        assertEquals("Response from configPayAction!", js.answer(js.call("configPayAction",
                "{\"orderCode\":\"CO20240101\",\"payOrderCode\":\"PC20240101\",\"type\":\"WXPAY\"}")));

        // The test waits until an activity start appears, then checks that the directPay request
        // carried the user, both order codes, WXPAY and payMode APP.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Received pay = BackendServer.shared().last("/sz-c-gi/pay/directPay");
        assertEquals("U10001", pay.param("szUserId"));
        assertEquals("CO20240101", pay.param("orderCode"));
        assertEquals("PC20240101", pay.param("payOrderCode"));
        assertEquals("WXPAY", pay.param("payType"));
        assertEquals("APP", pay.param("payMode"));

        // WeChat answers by starting the app's WXPayEntryActivity; the stand-in answers "cancelled".
        Intent wechat = shadowOf(page).getNextStartedActivity();
        // Building the started WXPayEntryActivity handles the pay answer; the activity finishes at
        // once and the page receives CANCEL.
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, wechat).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("CANCEL", new JSONObject(js.called("configPayCallbackAction")).getString("status"));

        // An error answer (ERR_COMM) tells the page that the payment failed.
        Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(wechat).putExtra("com.tencent.mm.sdk.resp.errCode", -1)).setup();
        assertEquals("FAIL", new JSONObject(js.called("configPayCallbackAction")).getString("status"));
    }

    @Test
    public void anUnknownPayOrderShowsTheBackendsMessageAndPaysNothing() {
        signIn("U10001");
        SZHybridActivity page = open(URL);
        HybridPage js = new HybridPage(web(page));
        // An empty orderCode with an unknown payOrderCode is refused by the backend; its message
        // shows in a dialog, no payment screen starts, and the page gets no pay callback.
        js.call("configPayAction", "{\"orderCode\":\"\",\"payOrderCode\":\"PC00000000\",\"type\":\"WXPAY\"}");

        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("支付订单不存在")));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(js.called("configPayCallbackAction"));
    }
}
