/*
 * Drives the About screen's list rows and checks which hybrid pages they open and what the update
 * check shows. setUp builds the screen and runs the looper so the rows exist before tap clicks
 * them by position. The protocol rows open their page only after the protocol service answers,
 * which openedPage waits for. The update row shows a toast or an alert depending on the installed
 * version code.
 */
package com.jalnenix.shanzhen.view.main.account.about;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** About: the version row, the two protocol pages through protocol, and the update check through config. */
@RunWith(BackendRunner.class)
public class SZAboutActivityTest {

    private SZAboutActivity about;
    private ListView list;

    @Before
    public void setUp() {
        about = Robolectric.buildActivity(SZAboutActivity.class).setup().get();
        list = about.findViewById(R.id.content_listView);
        // Runs pending work so the list has laid out the child rows that tap reads with
        // getChildAt.
        idle();
    }

    private void tap(int row) {
        // Clicks the child at that position, passing the row index as both position and id; only
        // rows that have a child view can be tapped.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** The page the tap opened (for result 1001), once the answer it waits for has come. */
    private String openedPage() {
        // peek waits without taking the entry, which get takes below; protocol rows start their
        // page only after the protocol answer arrives.
        waitFor(() -> shadowOf(about).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(SZHybridActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1001, next.requestCode);
        return next.intent.getStringExtra("h5URL");
    }

    @Test
    public void rowsShowTheVersionAndOpenHelpAndTheProtocolPages() {
        assertEquals("关于安康", ((TextView) about.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Arrays.asList("版本号 2.6.9", "善诊用户协议", "隐私政策", "检查新版本"), texts(list));

        tap(0);
        // Row 0, the version row, opens the problem-center page.
        assertEquals("https://apiapp.health-app.example/app/user/problem_center", openedPage());
        tap(1);
        assertEquals("https://static.health-app.example/protocol/user_agreement_v2.html", openedPage());
        // Row 1 asks the protocol service for P0001 before opening the user agreement.
        assertEquals("P0001", BackendServer.shared().last(SZCommonServiceEnum.protocol.getUrl()).param("protocolCode"));
        tap(2);
        assertEquals("https://static.health-app.example/protocol/privacy_policy_v3.html", openedPage());
        // Row 2's protocol request carries contentType 1.
        assertEquals("1", BackendServer.shared().last(SZCommonServiceEnum.protocol.getUrl()).param("contentType"));
    }

    @Test
    public void theUpdateCheckSaysNewestOrOffersTheUpdateOfConfig() {
        tap(3);
        // With the installed version unchanged, config's version is not newer: a toast and no
        // alert.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Here the long version code is set, where the startup test sets the versionCode field; 74
        // makes config's version newer.
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).setLongVersionCode(74);
        tap(3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(offer).getTitle().toString());
        assertEquals("1. 优化报告解读体验\n2. 修复已知问题", shadowOf(offer).getMessage().toString());
    }
}
