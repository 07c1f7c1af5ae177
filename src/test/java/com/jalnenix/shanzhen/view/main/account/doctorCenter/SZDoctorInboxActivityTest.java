/*
 * Tests the doctor's inbox and the message detail screen, both opened as a signed-in doctor
 * against the seeded backend. The inbox is reached from the center's bar, pages through its
 * messages 15 at a time and ends with a footer. Some message rows open the report recorder after
 * two order lookups, and others only show a dialog. A paused and resumed center refetches its
 * unread badge, which shows the messages read in the inbox.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.scrollToEnd;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.drawnTexts;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.list;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.row;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.rowCount;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.startedForResult;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The doctor inbox, opened from the center's bar, and the message detail screen. */
@RunWith(BackendRunner.class)
public class SZDoctorInboxActivityTest {

    @Before
    public void setUp() {
        // Every test signs in as the same doctor before any activity is built.
        signIn("U10003");
    }

    @Test
    public void theInboxOpensFromTheCenterBarAndLoadsMoreUntilItsLastPage() throws Exception {
        // The center is fully set up first, so the bar tap reaches a live activity.
        SZDoctorCenterActivity center = Robolectric.buildActivity(SZDoctorCenterActivity.class).setup().get();
        center.findViewById(R.id.right_bar).performClick();
        // Robolectric records the start but launches nothing, so the inbox is built next from the
        // intent the center started.
        Intent opened = startedForResult(center, SZDoctorInboxActivity.class, SZDoctorInboxActivity.Companion.getMESSAGE_REQUEST_RESULT_CODE());

        SZDoctorInboxActivity inbox = Robolectric.buildActivity(SZDoctorInboxActivity.class, opened).setup().get();
        RecyclerView messages = list(inbox.getWindow().getDecorView());
        waitFor(() -> rowCount(messages) == 15);
        // The first page asks for 15 messages, which is why exactly 15 rows show before any
        // scrolling.
        assertEquals("15", BackendServer.shared().last(SZCommonServiceEnum.doctorInbox.getUrl()).param("pageSize"));
        // Newest first; a type 3 message offers its details, a type 4 one does not.
        View newest = messages.getChildAt(1);
        assertEquals("报告已转给其他医生：沈浩", text(newest, R.id.title_textView));
        assertEquals("2024-05-25 09:00:00", text(newest, R.id.time_textView));
        // The rows checked next lie further down, so the list is scrolled and the clock advanced
        // to lay them out before row() searches them by title.
        messages.scrollToPosition(5);
        advance(50);
        assertEquals(View.VISIBLE, row(messages, R.id.title_textView, "胡军的报告已更新").findViewById(R.id.next_button).getVisibility());
        assertEquals(View.GONE, row(messages, R.id.title_textView, "请尽快完成郭芳的报告解读").findViewById(R.id.next_button).getVisibility());

        scrollToEnd(messages);
        // The seed holds 19 messages: the request for currentPage 2 adds the 4 left after the
        // first 15.
        waitFor(() -> rowCount(messages) == 19);
        assertEquals("2", BackendServer.shared().last(SZCommonServiceEnum.doctorInbox.getUrl()).param("currentPage"));
        // One more scroll past the last page must send nothing; the sleep leaves time for a stray
        // third request, and the footer text shows instead of a load.
        scrollToEnd(messages);
        Thread.sleep(300);
        assertEquals(2, requests(SZCommonServiceEnum.doctorInbox));
        assertTrue(texts(messages).contains("没有更多了"));
    }

    @Test
    public void aReportMessageOpensTheRecorderAndAMovedReportOnlyTellsSo() {
        // The center is kept through its controller so it can be paused and resumed later, and the
        // resume is when the badge below changes.
        ActivityController<SZDoctorCenterActivity> centerController = Robolectric.buildActivity(SZDoctorCenterActivity.class).setup();
        View bar = centerController.get().findViewById(R.id.right_bar);
        // Waiting for the first badge of 13 means the later drop to 11 comes from the resume and
        // not from the first load.
        waitFor(() -> drawnTexts(bar).contains("13"));

        // Built without extras, unlike the first test; the inbox loads its list all the same.
        SZDoctorInboxActivity inbox = Robolectric.buildActivity(SZDoctorInboxActivity.class).setup().get();
        RecyclerView messages = list(inbox.getWindow().getDecorView());
        waitFor(() -> rowCount(messages) == 15);

        row(messages, R.id.title_textView, "报告已转给其他医生：沈浩").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该报告已被转走，无法查看～"));
        // A message about a report moved to another doctor shows only a dialog; no activity is
        // started for it.
        assertNull(shadowOf(inbox).peekNextStartedActivityForResult());

        row(messages, R.id.title_textView, "用户张伟追问了报告问题").performClick();
        // This row makes a recordOrder and a queryReport request for the order before starting the
        // recorder, so the start must be waited for.
        waitFor(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        assertEquals("SO0001", BackendServer.shared().last(SZCommonServiceEnum.recordOrder.getUrl()).param("orderCode"));
        assertEquals("SO0001", BackendServer.shared().last(SZCommonServiceEnum.queryReport.getUrl()).param("orderCode"));
        // From the inbox the recorder is started with request code 1002, and the name extra is the
        // bare name, without the sex and age that the report channel adds.
        Intent recorder = startedForResult(inbox, SZReportRecorderActivity.class, 1002);
        assertEquals("张伟", recorder.getStringExtra("examineeName"));
        assertEquals("EX0001", recorder.getStringExtra("examOrderCode"));
        assertEquals("RPT0001", recorder.getStringExtra("reportCode"));
        assertEquals("3", recorder.getStringExtra("reportPages"));
        assertFalse(recorder.getStringExtra("reportSignature").isEmpty());
        assertEquals("0", recorder.getStringExtra("isUploadFinished"));

        // Back in the center, the badge counts the messages of the two opened orders as read.
        centerController.pause().resume();
        waitFor(() -> drawnTexts(bar).contains("11"));
    }

    @Test
    public void theMessageDetailShowsTheMessageItWasStartedWith() {
        // The detail screen is built straight from these three extras, with no center or inbox
        // opened first.
        Intent intent = new Intent().putExtra("messageId", "M1")
                .putExtra("messageDetail", "请尽快完成郭芳的报告解读").putExtra("pushTime", "2024-05-16 13:00:00");
        SZDoctorMessageActivity message = Robolectric.buildActivity(SZDoctorMessageActivity.class, intent).setup().get();
        assertTrue(texts(message.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("消息详情", "请尽快完成郭芳的报告解读", "2024-05-16 13:00:00")));
    }
}
