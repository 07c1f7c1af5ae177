/*
 * Drives the consultation list screen against the backend test server. It covers loading askList
 * page by page as the list scrolls, opening a chat from a row, reloading when the screen comes
 * back, and the empty state without a session. rows() counts adapter data items. page() reads
 * currentPage from the latest askList request, so each check on it reflects the last page fetched.
 */
package com.jalnenix.shanzhen.view.main.ask;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.scrollToEnd;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** My consultations: askList page by page, the reload on coming back, a row opening its chat. */
@RunWith(BackendRunner.class)
public class SZAskActivityTest {

    private static final String ASK_LIST = SZCommonServiceEnum.askList.getUrl();

    private static int rows(SZAskActivity activity) {
        // Counts data items rather than child views, so the header and the "没有更多了" footer are not
        // included.
        return activity.getMAdapter().getDataArray().size();
    }

    private static String page() {
        // Reads the latest request only, and fails if no askList request has been received yet.
        return BackendServer.shared().last(ASK_LIST).param("currentPage");
    }

    @Test
    public void theListLoadsPageByPageARowOpensItsChatAndComingBackReloadsTheFirstPage() {
        signIn("U10003"); // 17 consultations: pages of 15 and 2
        ActivityController<SZAskActivity> controller = Robolectric.buildActivity(SZAskActivity.class).setup();
        SZAskActivity activity = controller.get();
        XRecyclerView list = activity.findViewById(R.id.content_listView);
        // The first page holds 15 rows.
        waitFor(() -> rows(activity) == 15);
        idle();
        assertEquals("1", page());
        List<String> shown = texts(list);
        // Finds the header's position so the first row's three texts (doctor, date with
        // department, question) can be sliced out after it.
        int header = shown.indexOf("我的问诊列表"); // newest first
        assertEquals(List.of("赵敏", "2023-11-25 全科", "最近总是头晕，需要做什么检查？"), shown.subList(header + 1, header + 4));
        TextView ask = activity.findViewById(R.id.right_bar);
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals("发起问诊", ask.getText().toString());

        // Scrolling to the end loads the last page, after which there is no more.
        scrollToEnd(list);
        // The second page adds the remaining 2 rows: 15 + 2 = 17.
        waitFor(() -> rows(activity) == 17);
        assertEquals("2", page());
        // Scrolling to the end again finds no further page, so the footer shows the no-more text.
        scrollToEnd(list);
        assertTrue(texts(list).contains("眼压偏高要做什么检查？"));
        assertTrue(texts(list).contains("没有更多了"));

        // findViewHolderForAdapterPosition only returns holders for laid-out positions, so the
        // list is scrolled back and idled first.
        list.scrollToPosition(0);
        idle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SZAskDetailActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("AO20230301", chat.intent.getStringExtra("orderCode"));
        assertEquals(1001, chat.requestCode);

        // Simulates leaving and returning. The list drops from 17 rows back to 15 with currentPage
        // "1", so coming back reloads from page one.
        controller.pause().stop().restart().resume();
        waitFor(() -> rows(activity) == 15);
        assertEquals("1", page());
    }

    @Test
    public void aOnePageListStopsPagingAndKeepsItsRows() throws Exception {
        signIn("U10001"); // 2 paid consultations
        SZAskActivity activity = Robolectric.buildActivity(SZAskActivity.class).setup().get();
        XRecyclerView list = activity.findViewById(R.id.content_listView);
        waitFor(() -> rows(activity) == 2);
        // The 500 ms real wait and the idle leave time for any extra request. The page is still
        // "1", so the short list asks for nothing more.
        scrollToEnd(list);
        Thread.sleep(500);
        idle();
        assertEquals("1", page());
        assertEquals(2, rows(activity));
        assertTrue(texts(list).contains("没有更多了"));
    }

    @Test
    public void withoutASessionTheListInvitesToAskAndAsksTheServerNothing() {
        // No signIn here. The last two texts are the invitation, and last() returns null because
        // no askList request was made.
        SZAskActivity activity = Robolectric.buildActivity(SZAskActivity.class).setup().get();
        idle();
        XRecyclerView list = activity.findViewById(R.id.content_listView);
        List<String> shown = texts(list);
        assertEquals(List.of("安康精选医生／患者隐私保护／快速回复", "立即提问"), shown.subList(shown.size() - 2, shown.size()));
        assertNull(BackendServer.shared().last(ASK_LIST));

        // The ask button starts the content screen for a result with request code 2001.
        activity.findViewById(R.id.ask_button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SZAskContentActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(2001, ask.requestCode);
    }
}
