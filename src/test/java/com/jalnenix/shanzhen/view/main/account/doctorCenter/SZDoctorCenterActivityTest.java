/*
 * Drives the doctor center activity under Robolectric against the seeded backend that
 * BackendRunner serves. Each test signs a user in, builds its own center through open(), and reads
 * the center's views, tabs and channel fragments. Waits poll the views until the asynchronous
 * loads arrive. Request counts kept by the backend show which channel reloaded after a child
 * screen returns.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter;

import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.channel;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.drawnTexts;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.list;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.row;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.rowCount;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZReportChannelFragment;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZWenDaChannelFragment;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.SZWenDaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The doctor center: its three channels in tabs with their counts, the inbox badge, and reloading on return. */
@RunWith(BackendRunner.class)
public class SZDoctorCenterActivityTest {

    /**
     * Signs in before building, because setup() takes the center through create, start and resume,
     * and the account signed in at that point decides what loads; a doctor and a plain user get
     * different screens below.
     */
    private static SZDoctorCenterActivity open(String user) {
        signIn(user);
        return Robolectric.buildActivity(SZDoctorCenterActivity.class).setup().get();
    }

    @Test
    public void eachTabShowsTheCountsItsChannelReportedAndTheBarShowsTheUnreadCount() {
        SZDoctorCenterActivity center = open("U10003");
        // The total and month views are shared by all three tabs: switching tabs relabels these
        // same two views rather than showing others.
        TextView total = center.findViewById(R.id.total_textView);
        TextView month = center.findViewById(R.id.month_textView);
        CommonTabLayout tabs = center.findViewById(R.id.doctorCenter_tabLayout);
        assertEquals(Arrays.asList("报告解读", "保险报告", "问答"), texts(tabs));

        // Seed data of doctor D001: 17 reports (none read this month), 3 insurance reports,
        // 17 open questions (2 more answered), 13 unread inbox messages.
        waitFor(() -> total.getText().toString().equals("报告总数 17"));
        assertEquals("本月已读 0", month.getText().toString());
        // Child 1 is the insurance tab and child 2 the questions tab, in the order the title
        // assertion above fixes; for questions the second view counts answered questions instead
        // of reports read this month.
        tabs.getChildAt(1).performClick();
        waitFor(() -> total.getText().toString().equals("报告总数 3"));
        tabs.getChildAt(2).performClick();
        waitFor(() -> total.getText().toString().equals("问答总数 17"));
        assertEquals("已解答 2", month.getText().toString());

        TextView inbox = center.findViewById(R.id.right_bar);
        // The unread count is drawn on the bar as a badge, so drawnTexts is needed to see it;
        // getText() still returns the bar's own label.
        waitFor(() -> drawnTexts(inbox).contains("13"));
        assertEquals("消息", inbox.getText().toString());
    }

    @Test
    public void returningFromAChannelsChildScreenReloadsThatChannel() {
        SZDoctorCenterActivity center = open("U10003");
        SZReportChannelFragment reports = channel(center, SZReportChannelFragment.class);
        SZWenDaChannelFragment questions = channel(center, SZWenDaChannelFragment.class);
        // Both channels load their first page of 15 rows as soon as the center opens, including
        // the one whose tab is not selected.
        waitFor(() -> rowCount(list(reports.getView())) == 15 && rowCount(list(questions.getView())) == 15);

        row(list(reports.getView()), R.id.name_textView, "李娜").performClick();
        // The recorder is the screen the report channel starts for a result with its audio request
        // code; the result goes back through the center, which hands it to the fragment.
        Intent recorder = startedForResult(center, SZReportRecorderActivity.class, SZReportChannelFragment.Companion.getAUDIO_REQUEST_CODE());
        // Even a cancelled result reloads the channel: a second reportChannel request follows, and
        // it asks for page 1 again, so the list restarts from the top rather than loading the next
        // page.
        shadowOf(center).receiveResult(recorder, Activity.RESULT_CANCELED, null);
        waitFor(() -> requests(SZCommonServiceEnum.reportChannel) == 2);
        assertEquals("1", BackendServer.shared().last(SZCommonServiceEnum.reportChannel.getUrl()).param("currentPage"));

        row(list(questions.getView()), R.id.name_textView, "张伟").performClick();
        Intent wenda = startedForResult(center, SZWenDaActivity.class, SZWenDaChannelFragment.Companion.getWENDA_REQUEST_RESULT_CODE());
        shadowOf(center).receiveResult(wenda, Activity.RESULT_OK, null);
        waitFor(() -> requests(SZCommonServiceEnum.wendaChannel) == 2);
        // Returning from the question screen reloads only the question channel; the report
        // channel's count stays at the 2 reached above.
        assertEquals(2, requests(SZCommonServiceEnum.reportChannel));
    }

    @Test
    public void aUserWhoIsNotADoctorIsRefused() {
        // A user who is not a doctor gets the refusal dialog instead of channel data.
        SZDoctorCenterActivity center = open("U10001");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您还不是认证医生，无法使用医生功能"));
        // Nothing loads for the refused user: the report list stays empty and the total keeps a
        // dash in place of a number.
        assertEquals(0, rowCount(list(channel(center, SZReportChannelFragment.class).getView())));
        assertEquals("报告总数 -", ((TextView) center.findViewById(R.id.total_textView)).getText().toString());
    }
}
