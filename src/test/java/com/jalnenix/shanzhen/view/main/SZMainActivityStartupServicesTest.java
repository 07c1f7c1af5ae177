/*
 * Checks what the main screen asks of the backend at start, depending on what SZDataManagerUtil
 * already holds: protocol status and versions, a session and its age, and the installed version
 * code. Each test arranges the stored values, calls start and waits for a request or a dialog.
 * lawDialog picks out the consent dialog of the most recently started screen, since screens from
 * earlier starts remain and may still show dialogs. The consent tests tap agree (right) or decline
 * (left) and check the stored status and versions; the others check the refresh request and the
 * update dialog.
 */
package com.jalnenix.shanzhen.view.main;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.utils.SZDateUtil;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** What the launcher does with the backend on start: consent to the protocols, token refresh, update check. */
@RunWith(BackendRunner.class)
public class SZMainActivityStartupServicesTest {

    private static final String PROTOCOL = SZCommonServiceEnum.protocol.getUrl();
    private static final String CONFIG = SZCommonServiceEnum.config.getUrl();
    private static final String REFRESH = SZCommonServiceEnum.refreshToken.getUrl();
    /**
     * Seconds in a day, because SZDateUtil gives the current time in seconds: 9 * DAY is 777600.
     */
    private static final long DAY = 24 * 3600;

    private final BackendServer server = BackendServer.shared();

    private static SZDataManagerUtil prefs() {
        return SZDataManagerUtil.getInstance();
    }

    /** The main screen started last: a late answer to an earlier test's screen may still show its dialog. */
    private static SZMainActivity main;

    private static void start() {
        main = Robolectric.buildActivity(SZMainActivity.class).setup().get();
    }

    /** The consent dialog (SZLawAlertWidget) of the main screen started last, or null. */
    private static Dialog lawDialog() {
        // Walks from the newest shown dialog backwards, so the latest match wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int k = shown.size() - 1; k >= 0; k--) {
            Context context = shown.get(k).getContext();
            // Unwraps the dialog's context until it reaches main or a context that is not a
            // wrapper. A dialog of an earlier screen ends on something other than main and is
            // skipped.
            while (context instanceof ContextWrapper && context != main) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Only a dialog of main that is still showing and has right_textView counts.
            if (context == main && shown.get(k).isShowing() && shown.get(k).findViewById(R.id.right_textView) != null) {
                return shown.get(k);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aFirstStartAsksForConsentAfterBothProtocolsAndAgreeingStoresTheirVersions() {
        start();
        waitFor(() -> lawDialog() != null);

        // The logged path is a suffix of the full service URL, hence endsWith; each protocol
        // request is reduced to protocolCode/contentType.
        List<String> asked = server.received().stream().filter(r -> PROTOCOL.endsWith(r.path))
                .map(r -> r.param("protocolCode") + "/" + r.param("contentType")).collect(Collectors.toList());
        // Both protocols were asked for, P0001 before P0008, by the time the dialog showed.
        assertEquals(List.of("P0001/1", "P0008/1"), asked);
        Dialog dialog = lawDialog();
        assertEquals("用户协议和隐私政策", text(dialog, R.id.title_textView));
        assertEquals("欢迎使用本应用。请您阅读并同意《康宁用户协议》和《隐私政策》后开始使用。", text(dialog, R.id.content_textView));

        // right_textView agrees: the dialog closes, and status 2 is stored with both protocol
        // versions.
        dialog.findViewById(R.id.right_textView).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, prefs().getUserProtocolStatus());
        assertEquals("2", prefs().getServiceProtocolVersion());
        assertEquals("3", prefs().getPrivacyProtocolVersion());
    }

    @Test
    public void decliningDropsTheSessionAndLaterStartsGoOnWithoutAsking() {
        signIn("U10001");
        start();
        waitFor(() -> lawDialog() != null);
        Dialog dialog = lawDialog();

        // left_textView declines.
        dialog.findViewById(R.id.left_textView).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("需要获得同意才可继续使用善诊提供的服务", ShadowToast.getTextOfLatestToast());
        // Declining clears the session from signIn and stores status 1.
        assertEquals("", prefs().getSession());
        assertEquals(1, prefs().getUserProtocolStatus());

        // With status 1 the next start goes on to config without asking; waiting for config gives
        // the dialog time to appear if it were going to.
        start();
        waitFor(() -> server.last(CONFIG) != null);
        assertNull(lawDialog());
    }

    @Test
    public void newProtocolVersionsOnTheServerAskAgainWithTheChangedProtocolsTexts() {
        // Agreed before, with the privacy version current and the service version behind, so only
        // the user agreement counts as changed.
        prefs().setUserProtocolStatus(2);
        prefs().setServiceProtocolVersion("1");
        prefs().setPrivacyProtocolVersion("3");
        start();
        waitFor(() -> lawDialog() != null);
        Dialog dialog = lawDialog();
        assertEquals("用户协议更新", text(dialog, R.id.title_textView));
        assertEquals("我们更新了《康宁用户协议》和《隐私政策》，请您阅读并同意后继续使用。", text(dialog, R.id.content_textView));
        dialog.findViewById(R.id.right_textView).performClick();
        assertEquals("2", prefs().getServiceProtocolVersion());

        // Now only the privacy version is behind.
        prefs().setPrivacyProtocolVersion("2");
        start();
        waitFor(() -> lawDialog() != null);
        dialog = lawDialog();
        assertEquals("隐私政策更新", text(dialog, R.id.title_textView));
        assertEquals("我们更新了《隐私政策》，请您阅读并同意后继续使用。", text(dialog, R.id.content_textView));
        dialog.findViewById(R.id.right_textView).performClick();
        assertEquals("3", prefs().getPrivacyProtocolVersion());
        // Agreeing to one changed protocol keeps status 2.
        assertEquals(2, prefs().getUserProtocolStatus());

        // Both changed: consent is asked for again from the start.
        prefs().setServiceProtocolVersion("1");
        prefs().setPrivacyProtocolVersion("2");
        start();
        waitFor(() -> lawDialog() != null);
        assertEquals("用户协议和隐私政策", text(lawDialog(), R.id.title_textView));
        // With both behind, the status drops to 0 and the first-start title is shown.
        assertEquals(0, prefs().getUserProtocolStatus());
    }

    @Test
    public void aSessionOlderThanTenDaysIsRefreshedOnStart() {
        prefs().setUserProtocolStatus(2);
        signIn("U10001");
        long now = Long.parseLong(SZDateUtil.getCurrentTimeSeconds());
        // Nine days old: the start goes on to config with no refresh.
        prefs().setSessionTimestamp(String.valueOf(now - 9 * DAY));
        start();
        waitFor(() -> server.last(CONFIG) != null);
        assertNull(server.last(REFRESH));

        // Eleven days old, past ten days, so the start sends a refresh.
        prefs().setSessionTimestamp(String.valueOf(now - 11 * DAY));
        start();
        // Waits for the refreshed token to replace the signed-in one.
        waitFor(() -> !prefs().getUserToken().equals("token-user-10001"));
        Received refresh = server.last(REFRESH);
        assertEquals("U10001", refresh.param("szUserId"));
        assertEquals("token-user-10001", refresh.param("szUserToken"));
        assertEquals("208", refresh.param("usf"));
        assertEquals("U10001", prefs().getUserId());
        assertEquals("138****0001", prefs().getMaskMobile());
        // The session timestamp is renewed to at least the time read before the starts.
        assertTrue(Long.parseLong(prefs().getSessionTimestamp()) >= now);
        // Exactly one refresh over both starts, so the nine-day start sent none.
        assertEquals(1, server.received().stream().filter(r -> REFRESH.endsWith(r.path)).count());
    }

    @Test
    public void theUpdateCheckOffersAVersionNewerThanTheInstalledOne() {
        prefs().setUserProtocolStatus(2);
        start();
        // isReviewed turning "1" shows the config answer was handled; with the installed version
        // unchanged, no update dialog follows.
        waitFor(() -> prefs().getIsReviewed().equals("1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Application app = RuntimeEnvironment.getApplication();
        // With the installed versionCode set to 74, the version that config offers counts as newer
        // and the update dialog appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 74;
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(update).getTitle().toString());
        assertEquals("1. 优化报告解读体验\n2. 修复已知问题", shadowOf(update).getMessage().toString());
    }
}
