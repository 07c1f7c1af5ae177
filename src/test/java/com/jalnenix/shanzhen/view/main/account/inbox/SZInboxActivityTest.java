/*
 * Builds the message centre screen on its own under Robolectric and checks its toolbar title, an
 * eight-row list whose first row shows five label texts, and that tapping that row does not finish
 * the screen.
 */
package com.jalnenix.shanzhen.view.main.account.inbox;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The message centre, which nothing in the app starts: started here, it shows its title and its list. */
@RunWith(BackendRunner.class)
public class SZInboxActivityTest {

    @Test
    public void startedItShowsItsTitleAndItsList() {
        SZInboxActivity inbox = Robolectric.buildActivity(SZInboxActivity.class).setup().get();
        idle();
        assertEquals("消息中心", ((TextView) inbox.findViewById(R.id.toolbar_title)).getText().toString());
        ListView list = inbox.findViewById(R.id.content_listView);
        // Eight rows come from the screen's own adapter, read right after setup and idle.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(Arrays.asList("报告名称：", "姓名：", "日期：", "套餐：", "机构："), texts(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A tap on a row leaves the screen open rather than closing it.
        assertFalse(inbox.isFinishing());
    }
}
