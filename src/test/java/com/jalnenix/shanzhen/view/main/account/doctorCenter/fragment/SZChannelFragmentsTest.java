/*
 * Tests the three channel fragments inside a doctor center that each test builds, signed in as one
 * doctor, against the seeded backend. The report and question channels page 15 rows at a time
 * until a footer replaces loading. The insurance channel gets a single short page. Tapping a row
 * starts the recorder, the question screen or the customise screen for a result, sometimes only
 * after a queryReport lookup. One test destroys the center while that lookup is still pending.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.scrollToEnd;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.channel;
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
import com.jalnenix.shanzhen.view.main.account.doctorCenter.SZDoctorCenterActivity;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.SZGoodsCustomActivity;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.SZWenDaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The doctor center's report, insurance and question channels: their lists, paging, and the screens their rows open. */
@RunWith(BackendRunner.class)
public class SZChannelFragmentsTest {

    /**
     * Request codes come from the fragments' companion objects, so the expected codes follow the
     * values the fragments use.
     */
    private static final int AUDIO = SZReportChannelFragment.Companion.getAUDIO_REQUEST_CODE();
    private static final int WENDA = SZWenDaChannelFragment.Companion.getWENDA_REQUEST_RESULT_CODE();

    /**
     * Kept so a test can take the center through pause, stop and destroy.
     */
    private ActivityController<SZDoctorCenterActivity> controller;
    private SZDoctorCenterActivity center;

    @Before
    public void setUp() {
        // The sign-in must precede building, since the center starts loading during setup().
        signIn("U10003");
        controller = Robolectric.buildActivity(SZDoctorCenterActivity.class).setup();
        center = controller.get();
    }

    private static String last(SZCommonServiceEnum service, String param) {
        // Reads one parameter of the most recent request the backend received at the service's
        // URL; earlier requests to that URL are not visible through it.
        return BackendServer.shared().last(service.getUrl()).param(param);
    }

    /** Scrolls to the end once more and gives a (wrong) further request time to arrive. */
    private static void assertNoMorePages(RecyclerView list, SZCommonServiceEnum service, int requests) throws InterruptedException {
        // requests is the total expected after the last real page; a count that grows during the
        // sleep fails the assertion.
        scrollToEnd(list);
        Thread.sleep(300);
        assertEquals(requests, requests(service));
        assertTrue(texts(list).contains("没有更多了"));
    }

    @Test
    public void theReportChannelShowsEachReportsStateAndLoadsMoreUntilItsLastPage() throws Exception {
        RecyclerView reports = list(channel(center, SZReportChannelFragment.class).getView());
        // The first page holds 15 of the doctor's 17 reports, fetched as currentPage 1.
        waitFor(() -> rowCount(reports) == 15);
        assertEquals("1", last(SZCommonServiceEnum.reportChannel, "currentPage"));
        View waiting = row(reports, R.id.name_textView, "张伟");
        // A report waiting for interpretation shows the tag and hides the custom marker; a custom
        // report shows that marker, and a finished one puts its completion date into the status.
        assertEquals("待解读", text(waiting, R.id.status_textView));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.tag_textView).getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.custom_textView).getVisibility());
        assertEquals(View.VISIBLE, row(reports, R.id.name_textView, "王磊").findViewById(R.id.custom_textView).getVisibility());
        assertEquals("于2024-05-04完成", text(row(reports, R.id.name_textView, "刘强"), R.id.status_textView));

        scrollToEnd(reports);
        // The scroll fetches currentPage 2, which brings the remaining 2 reports for 17 rows.
        waitFor(() -> rowCount(reports) == 17);
        assertEquals("2", last(SZCommonServiceEnum.reportChannel, "currentPage"));
        assertNoMorePages(reports, SZCommonServiceEnum.reportChannel, 2);
    }

    @Test
    public void aReportRowOpensTheRecorderAfterQueryReportOrAtOnceForAStructuredReport() {
        RecyclerView reports = list(channel(center, SZReportChannelFragment.class).getView());
        waitFor(() -> rowCount(reports) == 15);

        row(reports, R.id.name_textView, "张伟").performClick();
        // This kind of report starts nothing on the click itself; the recorder is started only
        // once queryReport answers for the row's service order code.
        waitFor(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        assertEquals("SO0001", last(SZCommonServiceEnum.queryReport, "orderCode"));
        Intent pdf = startedForResult(center, SZReportRecorderActivity.class, AUDIO);
        // The name extra here joins the name with sex and age, unlike the bare name a structured
        // report passes.
        assertEquals("张伟（男/31岁）", pdf.getStringExtra("examineeName"));
        assertEquals("RPT0001", pdf.getStringExtra("reportCode"));
        assertEquals("3", pdf.getStringExtra("reportPages"));
        assertFalse(pdf.getStringExtra("reportSignature").isEmpty());
        assertEquals("0", pdf.getStringExtra("isUploadFinished"));
        assertEquals("SO0001", pdf.getStringExtra("serviceOrderCode"));
        // This report passes its code, page count and signature and leaves reportURL unset; the
        // structured report below does the opposite.
        assertNull(pdf.getStringExtra("reportURL"));

        row(reports, R.id.name_textView, "李娜").performClick();
        // A structured report starts the recorder at once with a report URL, so no wait is needed
        // here.
        Intent structured = startedForResult(center, SZReportRecorderActivity.class, AUDIO);
        assertEquals("李娜", structured.getStringExtra("examineeName"));
        assertEquals("https://reports.example/app/report/level2?isDoctor=1&orderCode=EX0003", structured.getStringExtra("reportURL"));
        assertNull(structured.getStringExtra("reportCode"));
        // The structured row adds no lookup, so queryReport stays at the 1 made by the first
        // click.
        assertEquals(1, requests(SZCommonServiceEnum.queryReport));
    }

    @Test
    public void leavingBeforeAReportIsLookedUpOpensNothing() throws Exception {
        RecyclerView reports = list(channel(center, SZReportChannelFragment.class).getView());
        waitFor(() -> rowCount(reports) == 15);
        // The server answers only once the doctor has left.
        synchronized (BackendServer.shared()) {
            // The click's lookup and the destruction both happen while the test holds the shared
            // server's monitor, so the center is gone before any reply can be handled.
            row(reports, R.id.name_textView, "张伟").performClick();
            controller.pause().stop().destroy();
        }
        // Once the request is counted, awaitIdle, the sleep and idle() let the late reply reach
        // the main looper, so a start made in reply to it would be recorded by the check below.
        waitFor(() -> requests(SZCommonServiceEnum.queryReport) == 1);
        BackendServer.shared().awaitIdle();
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(center).peekNextStartedActivityForResult());
    }

    @Test
    public void theInsuranceChannelListsTheInsuranceReportsAndARowOpensTheRecorder() throws Exception {
        RecyclerView insurance = list(channel(center, SZInsuranceChannelFragment.class).getView());
        waitFor(() -> rowCount(insurance) == 3);
        // The insurance channel queries with bizType 2 and gets 3 rows, less than a page, so
        // scrolling sends no second request and the count stays 1.
        assertEquals("2", last(SZCommonServiceEnum.insuranceChannel, "bizType"));
        assertNoMorePages(insurance, SZCommonServiceEnum.insuranceChannel, 1);

        View read = row(insurance, R.id.name_textView, "蒋涛");
        assertEquals("于2024-05-12完成", text(read, R.id.status_textView));
        read.performClick();
        waitFor(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        // Even a completed insurance report is looked up by its service order code before the
        // recorder starts.
        assertEquals("SO0020", last(SZCommonServiceEnum.queryReport, "orderCode"));
        Intent recorder = startedForResult(center, SZReportRecorderActivity.class, AUDIO);
        assertEquals("蒋涛（女/60岁）", recorder.getStringExtra("examineeName"));
        // A completed report carries its recorded answer: isUploadFinished is 1, and the intent
        // holds the audio URL and its 35-second duration next to the report code.
        assertEquals("1", recorder.getStringExtra("isUploadFinished"));
        assertEquals("https://apiapp.healthapp.example/static/report/SO0020.amr", recorder.getStringExtra("amrAudioURL"));
        assertEquals("35", recorder.getStringExtra("audioDuration"));
        assertEquals("RPT0020", recorder.getStringExtra("reportCode"));
    }

    @Test
    public void theQuestionChannelLoadsMoreUntilItsLastPageAndItsRowsOpenTheirScreens() throws Exception {
        RecyclerView questions = list(channel(center, SZWenDaChannelFragment.class).getView());
        waitFor(() -> rowCount(questions) == 15);
        // The question channel names its page size recordPerPage, not pageSize as the inbox does.
        assertEquals("15", last(SZCommonServiceEnum.wendaChannel, "recordPerPage"));

        View custom = row(questions, R.id.name_textView, "王磊");
        assertEquals("待回复", text(custom, R.id.status_textView));
        // A question that is not a plain one shows the hint icon and opens the customise screen
        // with its order code and the signed-in doctor's code.
        assertEquals(View.VISIBLE, custom.findViewById(R.id.hint_imageView).getVisibility());
        custom.performClick();
        Intent goods = startedForResult(center, SZGoodsCustomActivity.class, WENDA);
        assertEquals("WD0003", goods.getStringExtra("orderCode"));
        assertEquals("D001", goods.getStringExtra("doctorCode"));

        row(questions, R.id.name_textView, "李娜").performClick();
        Intent withReport = startedForResult(center, SZWenDaActivity.class, WENDA);
        assertEquals("WD0002", withReport.getStringExtra("orderCode"));
        // A question tied to a checkup report opens the question screen with a report preview URL.
        assertEquals("https://apiapp.example/app/report/index?orderCode=EX0003", withReport.getStringExtra("reportPreviewURL"));

        row(questions, R.id.name_textView, "杨洋").performClick();
        // A question without a report leaves the preview extra null.
        assertNull(startedForResult(center, SZWenDaActivity.class, WENDA).getStringExtra("reportPreviewURL"));

        scrollToEnd(questions);
        // 17 questions in all: currentPage 2 brings the last 2, after which no more pages are
        // asked for.
        waitFor(() -> rowCount(questions) == 17);
        assertEquals("2", last(SZCommonServiceEnum.wendaChannel, "currentPage"));
        assertNoMorePages(questions, SZCommonServiceEnum.wendaChannel, 2);
    }
}
