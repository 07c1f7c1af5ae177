package com.jalnenix.shanzhen.view.main.account.order;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.main.account.order.fragment.SZAskOrderFragment;
import com.jalnenix.shanzhen.view.main.account.order.fragment.SZCheckupOrderFragment;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** My orders: the checkup tab (checkupOrders) and the ask tab (askOrders), with refresh and load-more. */
@RunWith(BackendRunner.class)
public class SZOrderActivityTest {

    private SZOrderActivity orders;

    @Before
    public void setUp() {
        BackendServer.shared().reset();
    }

    private XRecyclerView list(Class<? extends Fragment> page) {
        return orders.getSupportFragmentManager().getFragments().stream().filter(page::isInstance).findFirst().get()
                .getView().findViewById(R.id.content_listView);
    }

    /** The app's rows: the list's adapter wraps them between a refresh header and a load-more footer. */
    static int rows(XRecyclerView list) {
        return list.getAdapter().getItemCount() - 2;
    }

    static View row(XRecyclerView list, int k) {
        list.scrollToPosition(k + 1);
        idle();
        return list.findViewHolderForAdapterPosition(k + 1).itemView;
    }

    /** Scrolls to the last row, which asks for the next page unless the list has no more. */
    static void scrollToEnd(XRecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    static long requests(SZCommonServiceEnum service) {
        String path = service.getUrl().replaceFirst("^https://[^/]+", "");
        return BackendServer.shared().received().stream().filter(r -> r.path.equals(path)).count();
    }

    static String currentPage(SZCommonServiceEnum service) {
        return BackendServer.shared().last(service.getUrl()).param("currentPage");
    }

    /** The screen the last tap started, as "class requestCode page" (page only for web pages). */
    static String started(Activity host) {
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).clearNextStartedActivities();
        String page = next.intent.getStringExtra("h5URL");
        String code = next.intent.getStringExtra("orderCode");
        return next.intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + next.requestCode
                + (page != null ? " " + page.replace("https://app.checkup.example/app/", "") : "")
                + (code != null ? " " + code : "");
    }

    /** Waits until load-more would have asked, then checks nothing more was asked. */
    static void assertAsksNoMore(XRecyclerView list, SZCommonServiceEnum service) throws InterruptedException {
        long asked = requests(service);
        scrollToEnd(list);
        Thread.sleep(500);
        idle();
        assertEquals(asked, requests(service));
    }

    @Test
    public void checkupOrdersLoadPageByPageStopAtTheLastAndRefreshFromTheFirst() throws Exception {
        signIn("U10003");
        orders = Robolectric.buildActivity(SZOrderActivity.class).setup().get();
        assertEquals("我的订单", ((TextView) orders.findViewById(R.id.toolbar_title)).getText().toString());
        XRecyclerView list = list(SZCheckupOrderFragment.class);
        waitFor(() -> rows(list) == 15);
        assertEquals("1", currentPage(SZCommonServiceEnum.checkupOrders));
        assertEquals("U10003", BackendServer.shared().last(SZCommonServiceEnum.checkupOrders.getUrl()).param("szUserId"));

        scrollToEnd(list);
        waitFor(() -> rows(list) == 17);
        assertEquals("2", currentPage(SZCommonServiceEnum.checkupOrders));
        assertEquals(Arrays.asList("中青年全面体检套餐", "下单时间：2023-07-19 09:16:00", "原价：￥899.00", "实付：￥599.00",
                "体检人：李明", "体检日期：2023-07-20", "体检机构：健康体检中心（东城分院）", "体检地址：东城区健康路1号",
                "查看体检注意事项"), texts(row(list, 16)));
        assertAsksNoMore(list, SZCommonServiceEnum.checkupOrders);

        list.refresh();
        waitFor(() -> rows(list) == 15);
        assertEquals("1", currentPage(SZCommonServiceEnum.checkupOrders));
    }

    @Test
    public void eachCheckupOrderButtonOpensThePageItsFlagsAskFor() {
        signIn("U10001");
        orders = Robolectric.buildActivity(SZOrderActivity.class).setup().get();
        XRecyclerView list = list(SZCheckupOrderFragment.class);
        waitFor(() -> rows(list) == 5);
        String[][] expected = {
                {"去支付", "SZHybridActivity 1002 pay/pay?orderCode=CO20240101"},
                {"去预约", "SZHybridActivity 1002 order/appointment?orderCode=CO20240102"},
                {"查看体检注意事项", "SZHybridActivity 1002 user/problem_center/q9"},
                {"查看体检报告", "SZHybridActivity 1002 report/index?orderCode=CO20240104"},
                {"已取消", "SZHybridActivity 1002 user/detail?orderCode=CO20240105"}};
        shadowOf(orders).clearNextStartedActivities();
        for (int k = 0; k < expected.length; k++) {
            TextView button = row(list, k).findViewById(R.id.next_button);
            assertEquals(expected[k][0], button.getText().toString());
            button.performClick();
            assertEquals(expected[k][1], started(orders));
        }
        row(list, 1).performClick();
        assertEquals("SZHybridActivity 1002 user/detail?orderCode=CO20240102", started(orders));
    }

    @Test
    public void theAskTabListsTheUsersAskOrdersAndARowOpensItsDetail() {
        signIn("U10001");
        orders = Robolectric.buildActivity(SZOrderActivity.class).setup().get();
        ((CommonTabLayout) orders.findViewById(R.id.order_tabLayout)).getChildAt(1).performClick();
        XRecyclerView list = list(SZAskOrderFragment.class);
        waitFor(() -> rows(list) == 3 && requests(SZCommonServiceEnum.askOrders) >= 2);
        idle();
        assertEquals(Arrays.asList("空腹血糖6.5，是糖尿病吗？", "提问时间：2024-05-19 20:15:00"), texts(row(list, 0)));
        shadowOf(orders).clearNextStartedActivities();
        row(list, 2).performClick();
        assertEquals("SZAskOrderDetailActivity 1001 AO20240003", started(orders));
    }
}
