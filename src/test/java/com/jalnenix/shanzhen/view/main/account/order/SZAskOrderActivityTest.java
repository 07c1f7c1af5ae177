package com.jalnenix.shanzhen.view.main.account.order;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.order.SZOrderActivityTest.assertAsksNoMore;
import static com.jalnenix.shanzhen.view.main.account.order.SZOrderActivityTest.currentPage;
import static com.jalnenix.shanzhen.view.main.account.order.SZOrderActivityTest.row;
import static com.jalnenix.shanzhen.view.main.account.order.SZOrderActivityTest.rows;
import static com.jalnenix.shanzhen.view.main.account.order.SZOrderActivityTest.scrollToEnd;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The ask orders screen (the account tab's 问诊订单 row): its layout's list of askOrders, page by page. */
@RunWith(BackendRunner.class)
public class SZAskOrderActivityTest {

    @Before
    public void setUp() {
        BackendServer.shared().reset();
    }

    @Test
    public void askOrdersLoadPageByPageStopAtTheLastAndRefreshFromTheFirst() throws Exception {
        signIn("U10003");
        SZAskOrderActivity screen = Robolectric.buildActivity(SZAskOrderActivity.class).setup().get();
        assertEquals("问诊订单", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        // The layout's fragment tag gives the fragment's root, the list, the tag's id.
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
}
