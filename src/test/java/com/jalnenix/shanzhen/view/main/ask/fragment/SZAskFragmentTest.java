/*
 * Hosts SZAskFragment in a bare FragmentActivity and checks what its XRecyclerView shows for a
 * signed-in user. The test waits for the header text, then expects the six texts after it to be
 * two consultations of three texts each. An unpaid consultation must not appear, and tapping an
 * entry must start SZAskDetailActivity for result 1001 with that consultation's orderCode.
 */
package com.jalnenix.shanzhen.view.main.ask.fragment;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.view.main.ask.SZAskDetailActivity;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The consultations list as a fragment: nothing in the app hosts it, so the test does. */
@RunWith(BackendRunner.class)
public class SZAskFragmentTest {

    @Test
    public void theFragmentListsThePaidConsultationsInItsHostAndARowOpensItsChat() {
        signIn("U10001");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SZAskFragment fragment = new SZAskFragment();
        // commitNow attaches the fragment at once, so getView on the next line is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        XRecyclerView list = fragment.getView().findViewById(R.id.content_listView);
        waitFor(() -> texts(list).contains("我的问诊列表"));

        List<String> shown = texts(list);
        // The consultation texts are read relative to the header's index, so rows drawn before the
        // header don't shift the expected slice.
        int header = shown.indexOf("我的问诊列表");
        assertEquals(List.of("陈静", "2024-05-18 心内科", "体检报告显示血压偏高，需要吃药吗？",
                "赵敏", "2024-04-01 全科", "甲状腺结节3类需要复查吗？"), shown.subList(header + 1, header + 7));
        assertFalse(shown.contains("空腹血糖6.5，是糖尿病吗？")); // not paid yet

        // The row at adapter position 3 must open order AO20240003;
        // getNextStartedActivityForResult then gives both the intent and the request code of that
        // start.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowActivity.IntentForResult chat = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SZAskDetailActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("AO20240003", chat.intent.getStringExtra("orderCode"));
        assertEquals(1001, chat.requestCode);
    }
}
