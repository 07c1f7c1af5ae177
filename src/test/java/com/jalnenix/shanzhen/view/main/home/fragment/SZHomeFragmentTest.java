/*
 * Adds SZHomeFragment to a running SZMainActivity and checks its list against the test backend.
 * Position 0 is a header, and goods rows follow it. The test checks one row's texts, that its
 * picture is requested from the static host, and that each tap opens the right screen. started
 * reads and then clears the last started screen, so each assertion sees only what the previous tap
 * opened.
 */
package com.jalnenix.shanzhen.view.main.home.fragment;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.view.main.SZMainActivity;
import com.jalnenix.shanzhen.view.main.SZNoScrollViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The native home list, which nothing in the app creates: shown here by the main screen as its host. */
@RunWith(BackendRunner.class)
public class SZHomeFragmentTest {

    /** The screen the last tap started: its class, request code and page, e.g. "SZHybridActivity 1001 https://...". */
    private static String started(SZMainActivity main) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Clearing right after reading keeps the next call from seeing this screen again.
        shadowOf(main).clearNextStartedActivities();
        String page = next.intent.getStringExtra("h5URL");
        // replaceAll strips the package, leaving the simple class name; the page is appended only
        // when h5URL is present, e.g. the login screen gives just "SZLoginActivity 1002".
        return next.intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + next.requestCode
                + (page == null ? "" : " " + page);
    }

    @Test
    public void aHostShowsTheGoodsUnderTheHeaderAndEachEntryOpensItsPage() {
        SZMainActivity main = Robolectric.buildActivity(SZMainActivity.class).setup().get();
        // Drops any screens the main activity started while setting up, so started reports only
        // this test's taps.
        shadowOf(main).clearNextStartedActivities();
        SZHomeFragment home = new SZHomeFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        ListView list = home.getView().findViewById(R.id.content_listView);
        // The count of 4 includes the header at position 0, so goods rows start at child 1.
        waitFor(() -> list.getAdapter().getCount() == 4);
        idle();
        assertEquals(Arrays.asList("入职基础体检套餐", "入职基础体检套餐，报告专家解读", "会员价 99.00元", "原价 199.00元"),
                texts(list.getChildAt(1)));
        waitFor(() -> BackendServer.shared().received().stream() // its picture
                .anyMatch(r -> r.host.equals("static.checkup.example") && r.path.equals("/static/goods/G1001.png")));
        // Child 2 is the goods row that must open G1002.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("SZHybridActivity 1001 https://app-api.example/app/goods_detail?activityCode=ACT815002711&goodsCode=G1002",
                started(main));

        View header = list.getChildAt(0);
        header.findViewById(R.id.imageButton3).performClick();
        assertEquals("SZLoginActivity 1002", started(main));
        // After signIn the same button opens the report list instead of login, so the header
        // decides at tap time, not when it was built.
        signIn("U10001");
        header.findViewById(R.id.imageButton3).performClick();
        assertEquals("SZHybridActivity 1001 https://app-api.example/app/user/report_list", started(main));
        header.findViewById(R.id.vip_view).performClick();
        assertEquals("SZHybridActivity 1001 https://app-api.example/app/member/equity", started(main));
        header.findViewById(R.id.imageButton2).performClick();
        assertEquals("SZAskContentActivity 2001", started(main));

        // This tap must switch the main screen's pager to page 1 instead of starting a screen;
        // idle lets the switch complete.
        header.findViewById(R.id.more_textView).performClick();
        idle();
        assertEquals(1, ((SZNoScrollViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
