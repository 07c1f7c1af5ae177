/*
 * Tests the web tab that SZMainActivity hosts. setUp builds the main screen, drops the splash it
 * starts, idles, and finds the SZHybridFragment and its WebView, which each test drives through
 * the client callbacks or HybridPage. Screens the tab starts are started from the main activity,
 * so started() checks their class and request code there, and results go back to main through
 * receiveResult with a pageName extra built by from(). tearDown clears the cookie that
 * SZCookieUtils sets through a static call, so it does not carry into the next test's service
 * calls.
 */
package com.jalnenix.shanzhen.view.extern.hybrid.fragment;

import static com.jalnenix.shanzhen.TestSupport.idle;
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
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.utils.SZDateUtil;
import com.jalnenix.shanzhen.service.network.SZCookieUtils;
import com.jalnenix.shanzhen.view.extern.hybrid.HybridPage;
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity;
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity;
import com.jalnenix.shanzhen.view.main.SZMainActivity;
import com.jalnenix.shanzhen.view.main.SZNoScrollViewPager;
import com.jalnenix.shanzhen.view.main.ask.SZAskActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The web tab of the main screen (SZHybridFragment on tab 0) and what its page asks of the app over the JS bridge. */
@RunWith(BackendRunner.class)
public class SZHybridFragmentTest {

    /**
     * The tab's start page, which must be the WebView's first loaded URL.
     */
    private static final String HOME = "https://apiapp.shanzhen.com/app/home";
    private static final String ROUTER = "configPageRouterAction";

    private SZMainActivity main;
    private SZHybridFragment tab;
    private WebView web;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(SZMainActivity.class).setup().get();
        // Main starts a splash on launch; clearing it keeps the splash out of the started()
        // checks.
        shadowOf(main).clearNextStartedActivities(); // the splash
        idle();
        // Finds the tab by type among the attached fragments; get() throws if none is attached.
        tab = (SZHybridFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SZHybridFragment).findFirst().get();
        web = tab.getView().findViewById(R.id.h5_webView);
    }

    @After
    public void tearDown() {
        SZCookieUtils.setCookie(null);
    }

    /**
     * Takes main's next start-for-result, asserts its target class and request code, and returns
     * it so a result can be delivered for it.
     */
    private ShadowActivity.IntentForResult started(Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    private static Intent from(String pageName) {
        return new Intent().putExtra("pageName", pageName);
    }

    @Test
    public void theTabLoadsItsPageOpensLinksInPagesAndKeepsTheFinishedPagesCookie() throws Exception {
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // In the tab, the home URL stays in the WebView, and tel: and the article link are
        // swallowed with no screen started; a goods link from the app host opens SZHybridActivity
        // with request code 2001.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4008000000"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://mp.weixin.qq.com/s/c_Pmji9LdyDvlXoeguF13A"));
        assertNull(shadowOf(main).getNextStartedActivity());

        String goods = "https://apiapp.shanzhen.com/app/goods/detail?goodsCode=G1001";
        assertTrue(client.shouldOverrideUrlLoading(web, goods));
        ShadowActivity.IntentForResult page = started(SZHybridActivity.class, 2001);
        assertEquals(goods, page.intent.getStringExtra("h5URL"));

        // That page goes back two pages: the tab loads its own page again, and keeps the cookie of the
        // finished page for the service calls.
        CookieManager.getInstance().setCookie(HOME, "SZWEB=web-42");
        // The page-load callbacks run after the cookie is set, so the tab's handling of the
        // finished page can read it; result 5001 is then delivered as two pages back.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(main).receiveResult(page.intent, 5001, from("SZHybridActivity"));
        idle();
        assertEquals(View.GONE, tab.getView().findViewById(R.id.h5_progressBar).getVisibility());

        signIn("U10001");
        HybridPage js = new HybridPage(web);
        String id = js.call("configVipAction", null);
        waitFor(() -> js.answer(id) != null);
        // The VIP query's cookie header equals the WebView cookie, so the finished page's cookie
        // is passed on to service calls.
        assertEquals("SZWEB=web-42", BackendServer.shared().last("/sz-c-gi/vip/queryVipUserInfo").cookie);
    }

    @Test
    public void thePageLogsInThroughTheLoginScreenAndGetsTheSessionThenLogsOut() throws Exception {
        HybridPage js = new HybridPage(web);
        // LOGIN from the tab starts the login screen from main with request code 1002; the session
        // for U10003 reports isDoctor "1".
        String login = js.call("configSessionAction", "{\"action\":\"LOGIN\"}");
        ShadowActivity.IntentForResult screen = started(SZLoginActivity.class, 1002);
        assertNull(js.answer(login));

        signIn("U10003");
        shadowOf(main).receiveResult(screen.intent, 200, from("SZLoginActivity"));
        JSONObject session = new JSONObject((String) js.answer(login));
        assertEquals("U10003", session.getString("szUserId"));
        assertEquals("1", session.getString("isDoctor"));
        assertEquals(session.toString(), new JSONObject((String) js.answer(
                js.call("configSessionAction", "{\"action\":\"SESSION\"}"))).toString());

        js.call("configSessionAction", "{\"action\":\"LOGOUT\"}");
        // LOGOUT from the tab finishes the whole main screen, not just one page.
        assertTrue(main.isFinishing());
        assertEquals("", SZDataManagerUtil.getInstance().getSession());
    }

    @Test
    public void aPageOfAnotherHostLoadedInTheTabIsNotGivenTheSession() {
        signIn("U10001");
        String other = "https://www.partner.example/app/home";
        // The other host stays in the tab's WebView; once it is loaded, SESSION from it gets no
        // answer, even for a signed-in user.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
        web.loadUrl(other);
        HybridPage js = new HybridPage(web);
        assertNull(js.answer(js.call("configSessionAction", "{\"action\":\"SESSION\"}")));
    }

    @Test
    public void thePageGetsTheAppAndTheBackendsVipStateAndADeadSessionIsDropped() throws Exception {
        SZDataManagerUtil.getInstance().setDeviceToken("device-9");
        HybridPage js = new HybridPage(web);
        JSONObject app = new JSONObject((String) js.answer(js.call("configAppAction", null)));
        assertEquals("device-9", app.getString("deviceToken"));
        assertEquals("1", app.getString("version"));

        // Stored as a VIP, but U10001 is none: the backend's answer wins.
        SZDataManagerUtil.getInstance().setSession("138****0001", "U10001", "token-user-10001", "M10001", "1", "0");
        SZDataManagerUtil.getInstance().setSessionTimestamp(SZDateUtil.getCurrentTimeSeconds());
        String vip = js.call("configVipAction", null);
        waitFor(() -> js.answer(vip) != null);
        assertEquals("0", new JSONObject((String) js.answer(vip)).getString("isVip"));

        // An unknown token makes the VIP query fail: the expired-login dialog shows, the session
        // is cleared, and the page's callback gets no answer.
        SZDataManagerUtil.getInstance().setSession("138****0001", "U10001", "token-gone", "M10001", "0", "0");
        String dead = js.call("configVipAction", null);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("登录已失效，请重新登录")));
        assertEquals("", SZDataManagerUtil.getInstance().getSession());
        assertNull(js.answer(dead));
    }

    @Test
    public void thePageRoutesToOrdersReportsAsksAndTabsWithLoginFirstForTheUsersOwn() {
        HybridPage js = new HybridPage(web);
        // DD first starts login with request code 2003; once login returns 200, the order list
        // opens in SZHybridActivity with request code 2001.
        assertEquals("Response from configPageRouterAction!", js.answer(js.call(ROUTER, "{\"name\":\"DD\"}")));
        ShadowActivity.IntentForResult login = started(SZLoginActivity.class, 2003);
        signIn("U10001");
        shadowOf(main).receiveResult(login.intent, 200, from("SZLoginActivity"));
        assertEquals("https://api.app-host.example/app/user/order_list",
                started(SZHybridActivity.class, 2001).intent.getStringExtra("h5URL"));

        // Now signed in, DD_RESERVE and BG open their list pages at once, DD_RESERVE adding
        // goReserve=1; WZ starts SZAskActivity without a request code.
        js.call(ROUTER, "{\"name\":\"DD_RESERVE\"}");
        assertEquals("https://api.app-host.example/app/user/order_list?goReserve=1",
                started(SZHybridActivity.class, 2001).intent.getStringExtra("h5URL"));
        js.call(ROUTER, "{\"name\":\"BG\"}");
        assertEquals("https://api.app-host.example/app/user/report_list",
                started(SZHybridActivity.class, 2001).intent.getStringExtra("h5URL"));
        js.call(ROUTER, "{\"name\":\"WZ\"}");
        assertEquals(SZAskActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SZNoScrollViewPager pager = main.findViewById(R.id.viewpager);
        // TJ and JTYS switch main's pager to items 1 and 2 instead of starting screens.
        js.call(ROUTER, "{\"name\":\"TJ\"}");
        assertEquals(1, pager.getCurrentItem());
        js.call(ROUTER, "{\"name\":\"JTYS\"}");
        assertEquals(2, pager.getCurrentItem());
    }
}
