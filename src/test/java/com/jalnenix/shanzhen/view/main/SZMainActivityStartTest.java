/*
 * Walks through the app's start in Robolectric. The main activity opens the splash for a result,
 * and the splash finishes itself on the fake clock. The splash's result is then handed back to
 * main by hand before main goes on. startThroughSplash runs that sequence for each test and
 * returns the main screen ready for checks. The guide test relies on the guide's enter button
 * storing a flag that keeps the next start from opening the guide again. The tab test checks that
 * the tab layout and the pager move together.
 */
package com.jalnenix.shanzhen.view.main;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout;
import com.jalnenix.shanzhen.view.extern.guide.SZGuideActivity;
import com.jalnenix.shanzhen.view.extern.launch.SZLaunchActivity;
import com.jalnenix.shanzhen.view.main.goods.fragment.SZGoodsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: the launcher, the splash over it, the guide on the first start only, and the four tabs. */
@RunWith(BackendRunner.class)
public class SZMainActivityStartTest {

    /** Starts the launcher and runs the splash it opens until the splash finishes itself; returns main. */
    private SZMainActivity startThroughSplash() {
        SZMainActivity main = Robolectric.buildActivity(SZMainActivity.class).setup().get();
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SZLaunchActivity.class.getName(), splash.intent.getComponent().getClassName());
        // Main opens the splash for a result with request code 9999.
        assertEquals(9999, splash.requestCode);
        // Cleared so the next started activity a test reads is what main opens after the splash,
        // not the splash itself.
        shadowOf(main).clearNextStartedActivities();

        // Built from the intent main sent, so the splash gets the same extras.
        Activity launch = Robolectric.buildActivity(SZLaunchActivity.class, splash.intent).setup().get();
        assertTrue(!launch.isFinishing());
        // Moves the fake clock on by 2000 ms; the splash must have finished itself by then.
        advance(2000);
        assertTrue(launch.isFinishing());
        // Robolectric does not return the result by itself, so the cancelled result is delivered
        // to main here, and idle then runs what main does next.
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_CANCELED, null);
        idle();
        return main;
    }

    @Test
    public void theGuideShowsOnTheFirstStartOnly() {
        SZMainActivity first = startThroughSplash();
        // On a first start, main opens the guide once the splash result is in.
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(SZGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        SZGuideActivity guide = Robolectric.buildActivity(SZGuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.enter_button).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(SZDataManagerUtil.getInstance().isHideGuidePage());

        SZMainActivity second = startThroughSplash();
        // The flag stored by the enter button keeps the second start from opening anything after
        // the splash.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void theMainScreenHasFourTabsAndPickingOneShowsItsPage() {
        SZMainActivity main = startThroughSplash();
        CommonTabLayout tabs = main.findViewById(R.id.tabLayout);
        SZNoScrollViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(4, tabs.getChildCount());
        assertEquals(java.util.Arrays.asList("善诊", "体检", "家庭医生", "个人中心"), texts(tabs));
        assertEquals(0, pager.getCurrentItem());

        // Tapping the second tab must move the pager to page 1 and mark that tab current.
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getCurrentTab());
        Fragment shown = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SZGoodsFragment).findFirst().get();
        // The goods fragment must be resumed and its view actually on screen, not just attached.
        assertTrue(shown.isResumed() && shown.getView() != null && shown.getView().isShown());
    }
}
