/*
 * Exercises SZNetwork end to end. Each test fills a request and starts an anonymous SZNetwork
 * whose callbacks store the result or the error in two AtomicReferences, then checks what the
 * backend recorded and which callback fired. call() waits until one of the two callbacks fires.
 * start() returns at once, which the toast and timer tests need. The bean turns off error alerts
 * and the loading view, and the Activity built in setUp is the context unless a test passes the
 * application instead.
 */
package com.jalnenix.shanzhen.service.network;

import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean;
import com.jalnenix.shanzhen.service.business.bean.SZRootBean;
import com.jalnenix.shanzhen.service.business.model.SZObject;
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest;
import com.jalnenix.shanzhen.service.business.model.response.SZResponse;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** A service call through SZNetwork, the HTTPS client and the envelope, against the backend stand-in. */
@RunWith(BackendRunner.class)
public class SZNetworkTest {

    /**
     * The callbacks write these and waitFor polls them, which is why they are AtomicReferences;
     * JUnit makes a new test instance per test, so each test starts with both empty.
     */
    private final AtomicReference<Object> succeeded = new AtomicReference<>();
    private final AtomicReference<Throwable> failed = new AtomicReference<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns once either reference is set, whichever callback fired.
     */
    private void call(SZCommonServiceEnum service, SZCommonRequest request) {
        start(service, activity, request);
        waitFor(() -> succeeded.get() != null || failed.get() != null);
    }

    /**
     * Both flags are cleared, so a failure shows no alert and no spinner over the test activity;
     * the overridden callbacks only record what they get.
     */
    private void start(SZCommonServiceEnum service, Context context, SZCommonRequest request) {
        SZCommonBean bean = new SZCommonBean();
        bean.ifNeedErrorAlert = false;
        bean.ifNeedLoadingView = false;
        bean.commonRequest = request;
        new SZNetwork(service, context, bean) {
            @Override
            public void onSucceeded(SZRootBean bean, SZObject result) {
                succeeded.set(result);
            }

            @Override
            public void onFailed(SZRootBean bean, String result, Throwable error) {
                failed.set(error);
            }
        }.start();
    }

    /**
     * Counts live threads whose name begins with "Timer-", the default name java.util.Timer gives
     * its thread.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void protocolReachesTheServerAndItsAnswerReachesOnSucceeded() {
        SZCommonRequest request = new SZCommonRequest();
        // The assertions then check that the GET query carries protocolCode and the platform tag
        // szpl=android, and that the user agent names the Android release and the en-ca locale.
        request.contentType = 1;
        request.protocolCode = "P0001";
        call(SZCommonServiceEnum.protocol, request);

        Received received = BackendServer.shared().last(SZCommonServiceEnum.protocol.getUrl());
        assertEquals("GET", received.method);
        assertEquals("P0001", received.param("protocolCode"));
        assertEquals("android", received.param("szpl"));
        assertTrue(received.userAgent, received.userAgent.contains("Android " + Build.VERSION.RELEASE + "; en-ca"));
        // onSucceeded receives the parsed envelope as an SZResponse, with code S0000 and a result
        // object holding contentPath and protocolVersion.
        SZResponse response = (SZResponse) succeeded.get();
        assertNotNull(response);
        assertEquals("S0000", response.code);
        assertTrue(response.resultJsonObject.getJSONArray("contentPath").length() > 0);
        assertTrue(response.resultJsonObject.getString("protocolVersion").length() > 0);
    }

    @Test
    public void anErrorEnvelopeReachesOnFailedAndSessionExpiryDropsTheSession() {
        // A made-up token with a current timestamp makes the session look valid locally, so the
        // request goes out carrying it and only the server's answer can end the session.
        SZDataManagerUtil.getInstance().setSession("138****0000", "U-unknown", "not-a-token", "M1", "0", "0");
        SZDataManagerUtil.getInstance().setSessionTimestamp(com.jalnenix.shanzhen.extern.utils.SZDateUtil.getCurrentTimeSeconds());
        assertTrue(SZDataManagerUtil.getInstance().getSession().length() > 0);

        call(SZCommonServiceEnum.doctorBadge, new SZCommonRequest());

        // The error envelope arrives in onFailed as an SZException, and by then the stored session
        // is empty.
        assertTrue(failed.get() instanceof com.jalnenix.shanzhen.service.utils.SZException);
        assertEquals("", SZDataManagerUtil.getInstance().getSession());
        // The request (a POST) carried the token; the log keeps none of it.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("not-a-token")));
    }

    @Test
    public void anAnswerThatIsNotJsonReachesOnFailed() {
        // The protocol URL now answers with an HTML body, so parsing it throws and that
        // JSONException itself reaches onFailed.
        BackendServer.shared().fail(SZCommonServiceEnum.protocol.getUrl(), "", "<html>502 Bad Gateway</html>");
        call(SZCommonServiceEnum.protocol, new SZCommonRequest());
        assertTrue(failed.get() instanceof JSONException);
    }

    @Test
    public void aDroppedConnectionOfACallWithoutAScreenShowsTheNetworkToast() {
        // Per the test's name, null body arguments make the server drop the connection; with the
        // application as context there is no screen, so the only sign the test can see is the
        // toast.
        BackendServer.shared().fail(SZCommonServiceEnum.protocol.getUrl(), null, null);
        start(SZCommonServiceEnum.protocol, RuntimeEnvironment.getApplication(), new SZCommonRequest());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("连接失败，请检查你的网络设置～", ShadowToast.getTextOfLatestToast());
        // Nothing may have reached onSucceeded; onFailed is not checked here.
        assertNull(succeeded.get());
    }

    /** Each request times itself: once both answered, no timer of theirs is left running. */
    @Test
    public void twoRequestsAtOnceLeaveNoTimerRunning() {
        // The baseline is counted first, so Timer threads that already exist are not blamed; both
        // requests start without waiting, so they run at the same time.
        long before = timerThreads();
        start(SZCommonServiceEnum.protocol, activity, new SZCommonRequest());
        start(SZCommonServiceEnum.config, activity, new SZCommonRequest());
        // Passes once the server has seen both requests and the Timer thread count is back at or
        // below the baseline.
        waitFor(() -> BackendServer.shared().received().size() == 2 && timerThreads() <= before);
    }
}
