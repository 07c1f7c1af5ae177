/*
 * Drives the checkup tab of SZMainActivity against the test backend: one test walks its three
 * goods pages, and the other recreates the screen and checks that the pages fill again. Each page
 * is looked up among the fragment manager's fragments by class. The test waits until the page's
 * adapter reaches the expected count, then runs idle() so the rows are laid out before they are
 * read. open taps a row and returns the h5URL given to the started SZHybridActivity, after
 * checking request code 1001.
 */
package com.jalnenix.shanzhen.view.main.goods.fragment;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity;
import com.jalnenix.shanzhen.view.main.SZMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The checkup tab: its three pages list the goods of checkupGoods, and a row opens the goods page. */
@RunWith(BackendRunner.class)
public class SZGoodsFragmentTest {

    /**
     * Takes the first attached fragment of the given class; get() throws NoSuchElementException if
     * there is none, so each test first switches to the tab that brings that page up.
     */
    private static ListView list(SZMainActivity main, Class<? extends Fragment> page) {
        Fragment fragment = main.getSupportFragmentManager().getFragments().stream()
                .filter(page::isInstance).findFirst().get();
        return fragment.getView().findViewById(R.id.content_listView);
    }

    /** Taps the row and returns the page it opens (h5URL), checking it opens for result 1001. */
    private static String open(SZMainActivity main, ListView list, int row) {
        // Clearing first makes the next read return the screen this tap starts, not one left over
        // from an earlier tap.
        shadowOf(main).clearNextStartedActivities();
        // performItemClick calls the list's item listener as a touch would, with row used as both
        // position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SZHybridActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);
        return started.intent.getStringExtra("h5URL");
    }

    @Test
    public void eachTabListsItsGoodsWithPictureAndARowOpensItsPage() {
        SZMainActivity main = Robolectric.buildActivity(SZMainActivity.class).setup().get();
        ((CommonTabLayout) main.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        idle();

        ListView old = list(main, SZOldGoodsFragment.class);
        waitFor(() -> old.getAdapter().getCount() == 3);
        // The count reaches 3 once the answer arrives; idle then lets the ListView lay out its
        // children so getChildAt returns rows rather than null.
        idle();
        // The last checkupGoods request must carry the activity code and source 3.
        Received asked = BackendServer.shared().last(SZCommonServiceEnum.checkupGoods.getUrl());
        assertEquals("ACT815002711", asked.param("activityCode"));
        assertEquals("3", asked.param("source"));
        assertEquals(Arrays.asList("入职基础体检套餐", "入职基础体检套餐，报告专家解读", "活动价 99.00元", "原价 199.00元"),
                texts(old.getChildAt(0)));
        // Row 0 must hide its expert badge with INVISIBLE, which keeps the badge's space, while
        // row 1 shows it.
        assertEquals(View.INVISIBLE, old.getChildAt(0).findViewById(R.id.expert_imageView).getVisibility());
        assertEquals(View.VISIBLE, old.getChildAt(1).findViewById(R.id.expert_imageView).getVisibility());
        // Waits until the backend has been asked for the G1003 picture, so image loading is
        // covered before the tap.
        waitFor(() -> BackendServer.shared().last("/static/goods/G1003.png") != null);
        // The old and hospital pages open on one host and the young page on another, as the
        // expected URLs show.
        assertEquals("https://api.shop-host.example/app/goods_detail?activityCode=ACT815002711&goodsCode=G1002",
                open(main, old, 1));

        // goods_tabLayout is the inner tab bar; its children 1 and 2 bring up the young and
        // hospital pages.
        CommonTabLayout tabs = main.findViewById(R.id.goods_tabLayout);
        tabs.getChildAt(1).performClick();
        ListView young = list(main, SZYoungGoodsFragment.class);
        waitFor(() -> young.getAdapter().getCount() == 2);
        idle();
        assertEquals("父母心脑血管筛查套餐", texts(young.getChildAt(0)).get(0));
        assertEquals("https://api.checkup.example/app/goods_detail?activityCode=ACT815002711&goodsCode=G2002",
                open(main, young, 1));

        tabs.getChildAt(2).performClick();
        ListView hospital = list(main, SZHospitalGoodsFragment.class);
        waitFor(() -> hospital.getAdapter().getCount() == 2);
        idle();
        assertEquals(Arrays.asList("胃肠镜专项检查", "胃肠镜专项检查，报告专家解读", "活动价 1699.00元", "原价 2299.00元"),
                texts(hospital.getChildAt(1)));
        assertEquals("https://api.shop-host.example/app/goods_detail?activityCode=ACT815002711&goodsCode=G3001",
                open(main, hospital, 0));
    }

    @Test
    public void theGoodsPagesStillFillAfterTheMainScreenIsRecreated() {
        ActivityController<SZMainActivity> screen = Robolectric.buildActivity(SZMainActivity.class).setup();
        ((CommonTabLayout) screen.get().findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        idle();
        waitFor(() -> list(screen.get(), SZOldGoodsFragment.class).getAdapter().getCount() == 3);

        // recreate replaces the activity with a new instance, so the pages and lists are looked up
        // again on the returned one.
        SZMainActivity main = screen.recreate().get();
        idle();
        ListView old = list(main, SZOldGoodsFragment.class);
        // The restored old-goods page must fill again, and switching to the hospital page
        // afterwards must fill that one too.
        waitFor(() -> old.getAdapter().getCount() == 3);
        ((CommonTabLayout) main.findViewById(R.id.goods_tabLayout)).getChildAt(2).performClick();
        ListView hospital = list(main, SZHospitalGoodsFragment.class);
        waitFor(() -> hospital.getAdapter().getCount() == 2);
    }
}
