/*
 * Drives the main screen's account tab under Robolectric, for each kind of session and each
 * isReviewed value, and records each row's title and the screen a tap on it starts. showAccountTab
 * builds a new main screen, selects the fourth tab and clears what setup started. row scrolls a
 * position into view, started turns the next started-for-result intent into a short string, and
 * checkRows walks every adapter position and compares both joined lists with the expected tables.
 * Other tests feed login and settings results back to the main screen and check the list it
 * rebuilds.
 */
package com.jalnenix.shanzhen.view.main.account.fragment;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout;
import com.jalnenix.shanzhen.view.main.SZMainActivity;
import com.jalnenix.shanzhen.view.main.account.setting.SZSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The account tab's rows for each kind of user (logged out, user, VIP, doctor; with and without
 * isReviewed) and what each row opens, as the main screen hosts it.
 */
@RunWith(BackendRunner.class)
public class SZAccountFragmentTest {

    /**
     * Expected results in the form started() builds: "dial" plus the intent data, or the simple
     * class name and request code. WEB ends with a space so the page path that follows reads as
     * its own field.
     */
    private static final String DIAL = "dial tel:4001234567";
    private static final String ABOUT = "SZAboutActivity 1010";
    private static final String SETTING = "SZSettingActivity 1005";
    private static final String WEB = "SZHybridActivity 1001 ";

    /**
     * Both fields are replaced by each showAccountTab call, so one test can show the tab twice for
     * different sessions.
     */
    private SZMainActivity main;
    private ListView list;

    /** Shows the account tab of a new main screen, for the session and isReviewed set now. */
    private void showAccountTab(String userId, String reviewed) {
        // A null userId skips signIn, which gives the logged-out rows that start with 点击登录.
        if (userId != null) signIn(userId);
        // Set before the activity is built so the tab sees it when it makes its rows; in the
        // tables below, "0" drops the 问诊订单 row.
        SZDataManagerUtil.getInstance().setIsReviewed(reviewed);
        main = Robolectric.buildActivity(SZMainActivity.class).setup().get();
        ((CommonTabLayout) main.findViewById(R.id.tabLayout)).getChildAt(3).performClick();
        // Lets the tab switch and the fragment's views settle before the list is looked up.
        idle();
        // Clears whatever setup started, so started() later reports only what a row tap opened.
        shadowOf(main).clearNextStartedActivities();
        // The fragment is found by type among the activity's fragments; get() throws if the
        // account fragment was never added.
        list = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SZAccountFragment)
                .findFirst().get().getView().findViewById(R.id.content_listView);
    }

    /**
     * setSelection scrolls the position into the laid-out range. getChildAt indexes visible
     * children only, so the first visible position is subtracted: position 9 with first visible 4
     * gives child 5.
     */
    private View row(int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The screen a tap started: class and request code, and the page or number; "-" when none. */
    private String started() {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Cleared after reading so the next tap cannot be credited with this one's start.
        shadowOf(main).clearNextStartedActivities();
        // "-" when a tap started nothing, as the signed-in header row shows in the tables.
        if (next == null) return "-";
        // Dial intents are handled first because they carry a number, not a component class.
        if (Intent.ACTION_DIAL.equals(next.intent.getAction())) return "dial " + next.intent.getData();
        String page = next.intent.getStringExtra("h5URL");
        // The regex strips everything up to the last dot, leaving the simple class name, and the
        // page prefix is removed so only the path stays, e.g. "SZHybridActivity 1001
        // problem_center".
        return next.intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + next.requestCode
                + (page == null ? "" : " " + page.replace("https://api.clinic.example/app/user/", ""));
    }

    /** Each row's title and what tapping it opens, checked against the expected table. */
    private void checkRows(String titles, String... actions) {
        // Checked first because the loop walks actions.length rows; a wrong count would otherwise
        // stop short or run past the list.
        assertEquals(actions.length, list.getAdapter().getCount());
        List<String> shown = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        for (int k = 0; k < actions.length; k++) {
            View row = row(k);
            // A row's texts are joined with no separator, giving its title, or the masked number
            // in the header.
            shown.add(String.join("", texts(row)));
            // Position and id are both k; the tab reacts to the position.
            list.performItemClick(row, k, k);
            // Read after every tap, so each row's result is recorded on its own.
            opened.add(started());
        }
        // Comparing whole joined tables reports every differing row in a single failure message.
        assertEquals(titles, String.join("|", shown));
        assertEquals(String.join("|", actions), String.join("|", opened));
    }

    /**
     * Visibility of the VIP image in the header row, position 0.
     */
    private int badge() {
        return row(0).findViewById(R.id.vip_imageView).getVisibility();
    }

    @Test
    public void loggedOutRowsGoThroughLoginFirst() {
        // Signed out, every order, report and coupon row opens login, each with its own request
        // code, while the FAQ, about and contact rows open directly.
        showAccountTab(null, "1");
        checkRows("点击登录|体检订单|问诊订单|健康服务订单|我的报告|抵扣券|常见问题|关于|联系客服",
                "SZLoginActivity 1008", "SZLoginActivity 1002", "SZLoginActivity 1011", "SZLoginActivity 1009",
                "SZLoginActivity 1003", "SZLoginActivity 1004", WEB + "problem_center", ABOUT, DIAL);
        // The badge is hidden with INVISIBLE, not GONE, when signed out.
        assertEquals(View.INVISIBLE, badge());

        showAccountTab(null, "0");
        checkRows("点击登录|体检订单|健康服务订单|我的报告|抵扣券|常见问题|关于|联系客服",
                "SZLoginActivity 1008", "SZLoginActivity 1002", "SZLoginActivity 1009", "SZLoginActivity 1003",
                "SZLoginActivity 1004", WEB + "problem_center", ABOUT, DIAL);
    }

    @Test
    public void aLoginBegunFromTheOrdersRowGoesOnToTheOrdersAndRefreshesTheList() {
        // Tapping the orders row while signed out starts login under request code 1002; signing in
        // and answering 200 on that intent makes the tab go on to the orders screen and rebuild
        // the list.
        showAccountTab(null, "1");
        list.performItemClick(row(1), 1, 1);
        Intent login = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        signIn("U10001");
        // receiveResult looks up the request code this intent was started with and passes it to
        // the activity.
        shadowOf(main).receiveResult(login, 200, new Intent());
        idle();
        assertEquals("SZOrderActivity 1002", started());
        assertEquals("138****0001", texts(row(0)).get(0));
        // Ten rows: the signed-in table for an ordinary user with isReviewed "1".
        assertEquals(10, list.getAdapter().getCount());

        // A cancelled login result under the same code opens nothing.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, new Intent());
        assertEquals("-", started());
    }

    @Test
    public void aLoginResultAfterTheMainScreenIsRecreatedReachesTheAccountTab() {
        // The tab is selected, then the activity is recreated; the result for code 1002 is
        // delivered straight to the new instance, and the expected start shows the recreated tab
        // still handles it.
        ActivityController<SZMainActivity> screen = Robolectric.buildActivity(SZMainActivity.class).setup();
        ((CommonTabLayout) screen.get().findViewById(R.id.tabLayout)).getChildAt(3).performClick();
        idle();
        main = screen.recreate().get(); // while the login begun from the orders row is open
        idle();
        shadowOf(main).clearNextStartedActivities();
        signIn("U10001");
        shadowOf(main).callOnActivityResult(1002, 200, new Intent());
        idle();
        assertEquals("SZOrderActivity 1002", started());
    }

    @Test
    public void aLogoutOfferedWhenChangingThePhoneLeavesTheSignedOutRows() {
        // For the doctor user, position 8 is the 设置 row.
        showAccountTab("U10003", "1");
        list.performItemClick(row(8), 8, 8);
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is built from the intent the tab started, so it gets the same
        // extras.
        SZSettingActivity settings = Robolectric.buildActivity(SZSettingActivity.class, toSettings.intent).setup().get();
        ListView rows = settings.findViewById(R.id.content_listView);
        // The settings adapter is set after setup, so the test waits for it.
        waitFor(() -> rows.getAdapter() != null);
        idle();
        rows.performItemClick(rows.getChildAt(1), 1, 1); // 修改手机号
        Intent change = shadowOf(settings).getNextStartedActivityForResult().intent;
        SZDataManagerUtil.getInstance().removeSession(); // 退出登录, then each phone screen answers 200
        // The phone screen answers 200 to settings, and settings sets its own result from that.
        shadowOf(settings).receiveResult(change, 200, null);
        // Settings' result is forwarded to the main screen under the request the tab started it
        // with.
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        // Nine rows is the signed-out table with isReviewed "1".
        assertEquals(9, list.getCount());
        assertFalse(texts(list).contains("设置"));
    }

    @Test
    public void aUserAndAVipHaveTheSameRowsAndOnlyTheVipHasTheBadge() {
        showAccountTab("U10001", "1");
        // The signed-in header starts nothing; the order, health, report and coupon rows open web
        // pages instead of login.
        checkRows("138****0001|体检订单|问诊订单|健康服务订单|我的报告|抵扣券|常见问题|设置|关于|联系客服",
                "-", WEB + "order_list", "SZAskOrderActivity 1002", WEB + "health_list", WEB + "report_list",
                WEB + "ticket", WEB + "problem_center", SETTING, ABOUT, DIAL);
        // U10001 has no badge here, while U10002 below shows it with the same kind of rows.
        assertEquals(View.INVISIBLE, badge());

        showAccountTab("U10002", "0");
        checkRows("138****0002|体检订单|健康服务订单|我的报告|抵扣券|常见问题|设置|关于|联系客服",
                "-", WEB + "order_list", WEB + "health_list", WEB + "report_list", WEB + "ticket",
                WEB + "problem_center", SETTING, ABOUT, DIAL);
        assertEquals(View.VISIBLE, badge());
    }

    @Test
    public void aDoctorAlsoHasTheDoctorCenter() {
        showAccountTab("U10003", "1");
        // The doctor table has 医生中心 at position 1, which moves every later row down by one.
        checkRows("138****0003|医生中心|体检订单|问诊订单|健康服务订单|我的报告|抵扣券|常见问题|设置|关于|联系客服",
                "-", "SZDoctorCenterActivity 1006", WEB + "order_list", "SZAskOrderActivity 1002", WEB + "health_list",
                WEB + "report_list", WEB + "ticket", WEB + "problem_center", SETTING, ABOUT, DIAL);

        showAccountTab("U10004", "0");
        checkRows("138****0004|医生中心|体检订单|健康服务订单|我的报告|抵扣券|常见问题|设置|关于|联系客服",
                "-", "SZDoctorCenterActivity 1006", WEB + "order_list", WEB + "health_list", WEB + "report_list",
                WEB + "ticket", WEB + "problem_center", SETTING, ABOUT, DIAL);
        assertEquals(View.VISIBLE, badge());
    }
}
