/*
 * Checks the orders screens under Robolectric against the BackendRunner's BackendServer: the
 * two-tab orders screen, the standalone ask orders screen and the ask order detail. Helpers find a
 * tab's XRecyclerView, count and scroll to rows behind its header, read parameters of the last
 * request the backend saw, and turn the next started-for-result intent into "class requestCode
 * page orderCode". Paging tests scroll to the end to trigger load-more, wait for the row count,
 * and then use assertAsksNoMore to show that load-more stops after the last page. Tap tests clear
 * started activities first so each check sees only its own tap.
 */
package com.jalnenix.shanzhen.view.main.account.order;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.scrollToEnd;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * My orders: the checkup tab (checkupOrders) and the ask tab (askOrders) with refresh and load-more;
 * the ask orders screen; an ask order's detail (askOrderDetail).
 */
@RunWith(BackendRunner.class)
public class SZOrderActivityTest {

    /**
     * Set by each test before list() is called, because list() reads its fragments.
     */
    private SZOrderActivity orders;

    private XRecyclerView list(Class<? extends Fragment> page) {
        // The fragment is found by type; get() throws if that tab's fragment has not been added
        // yet.
        return orders.getSupportFragmentManager().getFragments().stream().filter(page::isInstance).findFirst().get()
                .getView().findViewById(R.id.content_listView);
    }

    /** The app's rows: the list's adapter wraps them between a refresh header and a load-more footer. */
    private static int rows(XRecyclerView list) {
        // Adapter items minus header and footer: 17 items mean 15 order rows.
        return list.getAdapter().getItemCount() - 2;
    }

    private static View row(XRecyclerView list, int k) {
        // Adapter position k + 1 skips the refresh header; scrolling first makes sure a view
        // holder exists for it.
        list.scrollToPosition(k + 1);
        idle();
        return list.findViewHolderForAdapterPosition(k + 1).itemView;
    }

    private static String currentPage(SZCommonServiceEnum service) {
        // Reads the page parameter as a string from the last request the backend saw for that
        // service URL.
        return BackendServer.shared().last(service.getUrl()).param("currentPage");
    }

    /** The screen the last tap started, as "class requestCode page" (page only for web pages). */
    private static String started(Activity host) {
        // No null check: a tap that starts nothing fails here with a NullPointerException.
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).clearNextStartedActivities();
        String page = next.intent.getStringExtra("h5URL");
        // Web pages carry their path in h5URL, native detail screens their order in orderCode; a
        // missing one is left out.
        String code = next.intent.getStringExtra("orderCode");
        return next.intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + next.requestCode
                + (page != null ? " " + page.replace("https://app.checkup.example/app/", "") : "")
                + (code != null ? " " + code : "");
    }

    /** Waits until load-more would have asked, then checks nothing more was asked. */
    private static void assertAsksNoMore(XRecyclerView list, SZCommonServiceEnum service) throws InterruptedException {
        // Counts requests before scrolling, so any load-more request after the scroll changes the
        // count.
        int asked = requests(service);
        scrollToEnd(list);
        // Gives a load-more request time to reach the backend; idle then runs any posted callbacks
        // before the count is compared.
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
        // The first page fills 15 rows, and the request carried the signed-in user's id.
        waitFor(() -> rows(list) == 15);
        assertEquals("1", currentPage(SZCommonServiceEnum.checkupOrders));
        assertEquals("U10003", BackendServer.shared().last(SZCommonServiceEnum.checkupOrders.getUrl()).param("szUserId"));

        scrollToEnd(list);
        // Scrolling to the end loads page 2, which adds 2 rows; assertAsksNoMore then shows no
        // page 3 is asked for.
        waitFor(() -> rows(list) == 17);
        assertEquals("2", currentPage(SZCommonServiceEnum.checkupOrders));
        assertEquals(Arrays.asList("中青年全面体检套餐", "下单时间：2023-07-19 09:16:00", "原价：￥899.00", "实付：￥599.00",
                "体检人：李明", "体检日期：2023-07-20", "体检机构：健康体检中心（东城分院）", "体检地址：东城区健康路1号",
                "查看体检注意事项"), texts(row(list, 16)));
        assertAsksNoMore(list, SZCommonServiceEnum.checkupOrders);

        // A refresh asks for page 1 again and replaces the rows, so the count returns to 15 rather
        // than growing.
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
        // Each row's action button label and the web page it opens under request code 1002; the
        // button a row gets comes from that order's state.
        String[][] expected = {
                {"去支付", "SZHybridActivity 1002 pay/pay?orderCode=CO20240101"},
                {"去预约", "SZHybridActivity 1002 order/appointment?orderCode=CO20240102"},
                {"查看体检注意事项", "SZHybridActivity 1002 user/problem_center/q9"},
                {"查看体检报告", "SZHybridActivity 1002 report/index?orderCode=CO20240104"},
                {"已取消", "SZHybridActivity 1002 user/detail?orderCode=CO20240105"}};
        // Clears starts from setup so started() sees only the button taps.
        shadowOf(orders).clearNextStartedActivities();
        for (int k = 0; k < expected.length; k++) {
            TextView button = row(list, k).findViewById(R.id.next_button);
            assertEquals(expected[k][0], button.getText().toString());
            button.performClick();
            assertEquals(expected[k][1], started(orders));
        }
        // Tapping the row itself, not its button, opens that order's detail page.
        row(list, 1).performClick();
        assertEquals("SZHybridActivity 1002 user/detail?orderCode=CO20240102", started(orders));
    }

    @Test
    public void theAskTabListsTheUsersAskOrdersAndARowOpensItsDetail() throws Exception {
        signIn("U10001");
        orders = Robolectric.buildActivity(SZOrderActivity.class).setup().get();
        ((CommonTabLayout) orders.findViewById(R.id.order_tabLayout)).getChildAt(1).performClick();
        XRecyclerView list = list(SZAskOrderFragment.class);
        // Made with the pager, then refreshed by both the tab and the page selection: three requests.
        waitFor(() -> rows(list) == 3 && requests(SZCommonServiceEnum.askOrders) >= 3);
        // Waits for the backend to finish the extra requests so none lands during the checks that
        // follow.
        BackendServer.shared().awaitIdle();
        idle();
        assertAsksNoMore(list, SZCommonServiceEnum.askOrders); // one page is the last page
        assertEquals(3, rows(list));
        assertEquals(Arrays.asList("空腹血糖6.5，是糖尿病吗？", "提问时间：2024-05-19 20:15:00"), texts(row(list, 0)));
        shadowOf(orders).clearNextStartedActivities();
        row(list, 2).performClick();
        // A row opens the native detail screen with request code 1001 and the order code of that
        // row.
        assertEquals("SZAskOrderDetailActivity 1001 AO20240003", started(orders));
    }

    @Test
    public void afterTheScreenIsRecreatedATabRefreshesTheListShown() throws Exception {
        signIn("U10001");
        ActivityController<SZOrderActivity> screen = Robolectric.buildActivity(SZOrderActivity.class).setup();
        orders = screen.get();
        waitFor(() -> rows(list(SZCheckupOrderFragment.class)) == 5);
        // After recreation the ask fragment is already present, so its list can be looked up
        // before the tab is tapped.
        orders = screen.recreate().get();
        XRecyclerView list = list(SZAskOrderFragment.class);
        waitFor(() -> rows(list) == 3);
        BackendServer.shared().awaitIdle();
        // Counted once the backend is idle, so the wait below can only be met by a request the tab
        // tap sent.
        int asked = requests(SZCommonServiceEnum.askOrders);
        ((CommonTabLayout) orders.findViewById(R.id.order_tabLayout)).getChildAt(1).performClick();
        waitFor(() -> requests(SZCommonServiceEnum.askOrders) > asked);
        BackendServer.shared().awaitIdle();
        idle();
        // The list refreshed by the tab still shows the same three orders.
        assertEquals(3, rows(list));
    }

    @Test
    public void theAskOrdersScreenLoadsPageByPageStopsAtTheLastAndRefreshesFromTheFirst() throws Exception {
        signIn("U10003");
        // The standalone screen pages like the checkup tab: 15 rows, then 17 after page 2, then no
        // more.
        SZAskOrderActivity screen = Robolectric.buildActivity(SZAskOrderActivity.class).setup().get();
        assertEquals("问诊订单", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        // The layout's fragment tag gives its id to the fragment's root, which is the list.
        XRecyclerView list = (XRecyclerView) screen.getSupportFragmentManager().findFragmentById(R.id.askOrder_fragment).getView();
        waitFor(() -> rows(list) == 15);
        assertEquals("1", currentPage(SZCommonServiceEnum.askOrders));
        assertEquals(Arrays.asList("最近总是头晕，需要做什么检查？", "提问时间：2023-11-25 20:00:00"), texts(row(list, 0)));

        scrollToEnd(list);
        waitFor(() -> rows(list) == 17);
        assertEquals("2", currentPage(SZCommonServiceEnum.askOrders));
        assertEquals(Arrays.asList("眼压偏高要做什么检查？", "提问时间：2023-07-25 20:16:00"), texts(row(list, 16)));
        assertAsksNoMore(list, SZCommonServiceEnum.askOrders);

        list.refresh();
        waitFor(() -> rows(list) == 15);
        assertEquals("1", currentPage(SZCommonServiceEnum.askOrders));
    }

    /**
     * Builds a detail screen from an intent whose orderCode extra is the only input the test gives
     * it.
     */
    private static SZAskOrderDetailActivity detail(String orderCode) {
        Intent intent = new Intent().putExtra("orderCode", orderCode);
        return Robolectric.buildActivity(SZAskOrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void anAskOrdersDetailShowsTheOrderWithItsPictureAndOpensTheConsultation() {
        signIn("U10001");
        SZAskOrderDetailActivity detail = detail("AO20240001");
        View submit = detail.findViewById(R.id.submit_button);
        // The submit button turns visible once the detail has loaded, which makes it the signal to
        // wait for.
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        idle();
        assertEquals("订单详情", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Arrays.asList("体检报告显示血压偏高，需要吃药吗？", "订单号码：AO20240001", "提问时间：2024-05-18 09:30:00",
                "原价：￥29.00", "优惠金额：￥0.00", "支付时间：2024-05-18 09:31:00", "订单状态：待诊断"),
                texts(detail.findViewById(R.id.content_listView)));
        // The order's picture is fetched after the text loads, so the test waits until the backend
        // has seen its request.
        waitFor(() -> BackendServer.shared().last("/static/ask/AO20240001_1.png") != null);

        submit.performClick();
        // Submit opens the consultation screen with request code 1001 for the same order code.
        assertEquals("SZAskDetailActivity 1001 AO20240001", started(detail));
    }

    @Test
    public void anotherUsersAskOrderIsRefused() {
        // U10003 asks for U10001's order, which the backend refuses.
        signIn("U10003");
        SZAskOrderDetailActivity detail = detail("AO20240001");
        // Waits for an alert with a message view, which passes over dialogs that have none, such
        // as loading dialogs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_message_textView) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("订单不存在", ((TextView) alert.findViewById(R.id.alert_message_textView)).getText().toString());
        // A refused order leaves the submit button INVISIBLE.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.submit_button).getVisibility());
    }
}
