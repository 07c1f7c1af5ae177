/*
 * Drives the settings screen against the backend test server, checking the rows, toasts, dialogs,
 * results and the updateReportAuth requests each action produces. Each test signs a user in first
 * and then calls open(), so the screen loads with that user's session. tap() and doNotDisturb()
 * read laid-out children of the list, so they depend on open() having idled. saved() returns the
 * most recent updateReportAuth request, so every check on it reads the latest save. Choices
 * outlive the screen: calling open() again shows what the server stored from earlier saves in the
 * same test.
 */
package com.jalnenix.shanzhen.view.main.account.setting;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Settings: rows from queryReportAuth, changes through updateReportAuth, the cancellation notice, logout. */
@RunWith(BackendRunner.class)
public class SZSettingActivityTest {

    /**
     * Fixed texts that appear as list rows in the asserted row order: TIP under the switch and
     * CANCEL_TIP under account cancellation.
     */
    private static final String TIP = "打开后，不再重复提醒是否授权体检报告";
    private static final String CANCEL_TIP = "注销帐号会导致数据丢失，请谨慎操作";

    private SZSettingActivity settings;
    private ListView list;

    /**
     * Replaces settings and list with a newly built screen. It waits until the adapter is set,
     * then idles so the rows exist as children before any getChildAt call.
     */
    private void open() {
        settings = Robolectric.buildActivity(SZSettingActivity.class).setup().get();
        list = settings.findViewById(R.id.content_listView);
        waitFor(() -> list.getAdapter() != null);
        idle();
    }

    private void tap(int row) {
        // Passes the same value as the child index, position and id, so it only hits the right row
        // while the list's first visible position is 0.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private Switch doNotDisturb() {
        // Assumes the do-not-disturb switch sits in child 0 and that the row is already laid out.
        return list.getChildAt(0).findViewById(R.id.cell_switch);
    }

    private Received saved() {
        // Stays null until the first save is sent, which is the condition the first test waits on.
        return BackendServer.shared().last(SZCommonServiceEnum.updateReportAuth.getUrl());
    }

    @Test
    public void doNotDisturbAndTheDefaultAuthorisationAreSavedForTheUser() {
        signIn("U10001");
        open();
        // With the switch off there are five texts, and no authorization-default row is shown.
        assertEquals(Arrays.asList("预约授权免打扰", TIP, "更换绑定的手机号", "帐号注销", CANCEL_TIP), texts(list));
        assertFalse(doNotDisturb().isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logout_textView).getVisibility());

        // Turning the switch on shows a toast at once and saves needRemind "0" with
        // authorizeReportView "1". It also inserts the "授权默认设置"/"同意" row after the switch row,
        // giving seven texts.
        doNotDisturb().performClick();
        assertEquals("已开启免打扰", ShadowToast.getTextOfLatestToast());
        waitFor(() -> saved() != null);
        waitFor(() -> texts(list).contains("同意"));
        assertEquals("0", saved().param("needRemind"));
        assertEquals("1", saved().param("authorizeReportView"));
        assertEquals(Arrays.asList("预约授权免打扰", TIP, "授权默认设置", "同意", "更换绑定的手机号", "帐号注销", CANCEL_TIP),
                texts(list));

        // Row 1 is now the authorization row. Choosing item 1 and pressing OK saves
        // authorizeReportView "0", and the row then reads "不同意".
        tap(1);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(list).contains("不同意"));
        assertEquals("0", saved().param("authorizeReportView"));

        // The reopened screen takes its state from the server, so the switch comes back checked
        // and text 3 is the stored "不同意".
        open();
        assertTrue(doNotDisturb().isChecked());
        assertEquals("不同意", texts(list).get(3));
        tap(1); // OK on the choice shown keeps it
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Count of saves so far: switching on (1), the choice (2), and this OK (3). Pressing OK
        // still sends a request when the choice is unchanged.
        waitFor(() -> requests(SZCommonServiceEnum.updateReportAuth) == 3);
        assertEquals("0", saved().param("authorizeReportView"));

        doNotDisturb().performClick();
        assertEquals("已关闭免打扰", ShadowToast.getTextOfLatestToast());
        // Switching off removes the authorization row, leaving three children. The fourth save
        // carries needRemind "1" and the signed-in user's id.
        waitFor(() -> list.getChildCount() == 3 && requests(SZCommonServiceEnum.updateReportAuth) == 4);
        assertEquals("1", saved().param("needRemind"));
        assertEquals("U10001", saved().param("szUserId"));
    }

    @Test
    public void theRowsFollowTheSwitchBeforeTheServerAnswers() {
        // The server answers every updateReportAuth with an error. Seeing four rows 100 ms after
        // the click shows the rows follow the switch without waiting for a successful save.
        BackendServer.shared().fail(SZCommonServiceEnum.updateReportAuth.getUrl(), "SE9999", "系统繁忙");
        signIn("U10001");
        open();
        doNotDisturb().performClick();
        advance(100);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(4, list.getChildCount());
    }

    @Test
    public void rowsOpenChangePhoneAndTheCancellationNoticeAndLogoutEndsTheSession() {
        signIn("U10002");
        open();
        // This user's stored default is already on, so the rows are the switch (0), authorization
        // (1), change phone (2) and cancellation (3).
        assertEquals("同意", texts(list).get(3));
        tap(2);
        ShadowActivity.IntentForResult change = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SZChangePhoneActivity.class.getName(), change.intent.getComponent().getClassName());
        assertEquals(1002, change.requestCode);

        // The cancellation row opens a confirm dialog, and its negative button closes it without
        // further effect.
        tap(3);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("确认注销帐号？", ((TextView) notice.findViewById(R.id.alert_title_textView)).getText().toString());
        notice.findViewById(R.id.alert_negative_textView).performClick();
        assertFalse(notice.isShowing());

        // Logout finishes the screen with result code 200 and a pageName extra, and leaves the
        // stored session empty.
        settings.findViewById(R.id.logout_textView).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(200, shadowOf(settings).getResultCode());
        assertEquals("SZSettingActivity", shadowOf(settings).getResultIntent().getStringExtra("pageName"));
        assertEquals("", SZDataManagerUtil.getInstance().getSession());

        // receiveResult matches change.intent to request code 1002. The screen then treats a 200
        // from change-phone as a reason to finish with 200 itself.
        signIn("U10002");
        open();
        shadowOf(settings).receiveResult(change.intent, 200, null);
        assertTrue(settings.isFinishing());
        assertEquals(200, shadowOf(settings).getResultCode());
    }

    @Test
    public void aSessionTheServerRefusesLeavesTheListEmptyWithAnAlert() {
        // Sets a session directly, stamped with the current time in seconds, carrying a token the
        // server rejects. The test expects an alert, no adapter and a hidden logout button.
        SZDataManagerUtil.getInstance().setSession("138****0001", "U10001", "expired-token", "M10001", "0", "0");
        SZDataManagerUtil.getInstance().setSessionTimestamp(SZDateUtil.getCurrentTimeSeconds());
        settings = Robolectric.buildActivity(SZSettingActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("登录已失效，请重新登录", ((TextView) alert.findViewById(R.id.alert_message_textView)).getText().toString());
        assertNull(((ListView) settings.findViewById(R.id.content_listView)).getAdapter());
        assertEquals(View.GONE, settings.findViewById(R.id.logout_textView).getVisibility());
    }
}
