/*
 * Drives the report recorder screen end to end under Robolectric against a local backend. Each
 * test reaches the screen the way the app does, either through a push for an order or by tapping a
 * row in the doctor center's report channel. It then opens the screen with permissions granted and
 * checks both the views and the requests the backend received. The reading tests cover paged image
 * reports, the web page with its JavaScript bridge, and the questionnaire-first consult layout,
 * including recreation. The recording tests write AMR bytes into the shadowed MediaRecorder's
 * output file, wait for the merged cache file, and follow playback, upload, a retried upload and a
 * rejected recording. Every controller that open builds is kept in one list so that tearDown can
 * destroy it.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.all;
import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.requests;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.channel;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.list;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.row;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.rowCount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioRecorder;
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView;
import com.jalnenix.shanzhen.extern.core.push.MyReceiver;
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCustomServiceEnum;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.SZDoctorCenterActivity;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZReportChannelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The report recorder: reading the report (pages, structured page, questionnaire), recording, playing and uploading. */
@RunWith(BackendRunner.class)
public class SZReportRecorderActivityTest {

    /**
     * Controllers built by open, in the order opened; tearDown destroys each one still listed, so
     * a test that destroys one itself must remove it first.
     */
    private final List<ActivityController<SZReportRecorderActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts signed in as this user, and the failed-upload test calls this again to
        // put back a valid session.
        signIn("U10003");
    }

    @After
    public void tearDown() {
        for (ActivityController<SZReportRecorderActivity> controller : opened) {
            // Runs the full pause, stop and destroy sequence, so each screen still open goes
            // through its teardown callbacks.
            controller.pause().stop().destroy();
        }
    }

    /** The screen a push for this order opens (MyReceiver, through recordOrder and queryReport). */
    private static Intent fromPush(String serviceOrderCode) {
        // A bare host activity is enough for the receiver to start the recorder from, and the
        // intent is read off its shadow instead of being launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MyReceiver().requestRecordOrderService(host, serviceOrderCode);
        // The start happens asynchronously after the receiver's backend calls, so the test polls;
        // peek only looks at the intent, and get then takes it off the queue.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The screen the doctor center's report channel opens for this examinee's row. */
    private static Intent fromReportChannel(String examineeName) {
        SZDoctorCenterActivity center = Robolectric.buildActivity(SZDoctorCenterActivity.class).setup().get();
        RecyclerView reports = list(channel(center, SZReportChannelFragment.class).getView());
        // Waits for the full list of 15 rows so that the examinee's row exists before it is
        // clicked.
        waitFor(() -> rowCount(reports) == 15);
        row(reports, R.id.name_textView, examineeName).performClick();
        // The row starts the recorder for a result, so the intent is taken from the for-result
        // queue and not from the plain one.
        waitFor(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        return shadowOf(center).getNextStartedActivityForResult().intent;
    }

    /** The recorder with microphone and storage granted, as the doctor would have done once. */
    private SZReportRecorderActivity open(Intent intent) {
        // Permissions are granted before setup, so they are already held when the screen is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<SZReportRecorderActivity> controller = Robolectric.buildActivity(SZReportRecorderActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static boolean pageShown(ViewPager pager, int index) {
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        // A page counts as shown only once its fragment has a view and the report ImageView holds
        // a BitmapDrawable.
        return page != null && ((ImageView) page.findViewById(R.id.report_image)).getDrawable() instanceof BitmapDrawable;
    }

    private static List<String> pagesRequested() {
        // Builds one "file/page" entry from the f and n parameters of each report page request, in
        // arrival order, so a page fetched twice appears twice.
        List<String> pages = new ArrayList<>();
        for (Received r : all(SZCustomServiceEnum.reportPage)) {
            pages.add(r.param("f") + "/" + r.param("n"));
        }
        return pages;
    }

    @Test
    public void aPdfReportOpenedForAnOrderCodeShowsItsFirstPageAndTheOthersWhenSwiped() {
        Intent intent = fromPush("SO0001");
        // The push path must query the report with the order code it was given.
        assertEquals("SO0001", BackendServer.shared().last(SZCommonServiceEnum.queryReport.getUrl()).param("orderCode"));
        SZReportRecorderActivity recorder = open(intent);
        ViewPager pager = recorder.findViewById(R.id.report_viewpager);
        // A paged report shows the pager and its indicator and hides both the web view and the
        // tabs.
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.flexibleIndicator).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.h5_webView).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.report_tabLayout).getVisibility());
        assertTrue(texts(recorder.getWindow().getDecorView()).contains("张伟"));

        waitFor(() -> pageShown(pager, 0));
        // Pages are fetched lazily: when the first page appears, only page 1 has been requested.
        assertEquals(Arrays.asList("RPT0001/1"), pagesRequested());
        // Each page request carries the signature that arrived in the intent.
        assertEquals(intent.getStringExtra("reportSignature"),
                BackendServer.shared().last(SZCustomServiceEnum.reportPage.getUrl()).param("sign"));
        // The first page is also saved under the app's files directory, named by exam order code
        // and page number.
        assertTrue(new File(recorder.getFilesDir(), "ShanZhen/image/EX0001_1.png").isFile());

        pager.setCurrentItem(1);
        waitFor(() -> pageShown(pager, 1));
        pager.setCurrentItem(2);
        waitFor(() -> pageShown(pager, 2));
        // Each swipe fetches exactly one new page, so after two swipes the list holds pages 1 to 3
        // in order.
        assertEquals(Arrays.asList("RPT0001/1", "RPT0001/2", "RPT0001/3"), pagesRequested());
    }

    @Test
    public void aShownPageKeepsNoRecycledPictureWhenMemoryRunsLow() {
        SZReportRecorderActivity recorder = open(fromPush("SO0001"));
        ViewPager pager = recorder.findViewById(R.id.report_viewpager);
        waitFor(() -> pageShown(pager, 0));
        ImageView image = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
                .findViewById(R.id.report_image);
        // After a low-memory call the ImageView may keep its picture or drop it, but it must not
        // hold a recycled bitmap, because Android throws when drawing one.
        recorder.onLowMemory();
        Drawable shown = image.getDrawable();
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().isRecycled());
    }

    @Test
    public void leavingBeforeAPageArrivesKeepsNothingOfIt() throws Exception {
        Intent intent = fromPush("SO0001");
        // The server answers only once the doctor has left.
        synchronized (BackendServer.shared()) {
            open(intent);
            // Removed from opened so that tearDown does not destroy this controller a second time.
            opened.remove(0).pause().stop().destroy();
        }
        // Once the lock is released, the test waits for the single page request, for the server to
        // finish answering, then another 300 ms and a main-looper drain, so any late save would
        // already have happened before the file is checked.
        waitFor(() -> requests(SZCustomServiceEnum.reportPage) == 1);
        BackendServer.shared().awaitIdle();
        Thread.sleep(300);
        idle();
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ShanZhen/image/EX0001_1.png").exists());
    }

    @Test
    public void theStructuredPageGetsTheSessionAndAppConfigThroughTheBridge() {
        Intent intent = fromPush("SO0003");
        SZReportRecorderActivity recorder = open(intent);
        WVJBWebView page = recorder.findViewById(R.id.h5_webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.report_viewpager).getVisibility());
        // The page URL carries isDoctor=1 and the exam order code EX0003, not the SO0003 order
        // code of the push.
        assertEquals("https://reports.example/app/report/level2?isDoctor=1&orderCode=EX0003", shadowOf(page).getLastLoadedUrl());

        // The web view client must intercept the bridge's loaded-signal URL, by returning true,
        // before queued messages are handled.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wvjbscheme://__BRIDGE_LOADED__"));
        // Feeds the bridge a message as the page would send it; the reply is JavaScript run in the
        // page, whose responseId echoes the callbackId and which must hold the signed-in user's
        // token.
        page.dispatchMessageQueue("[{\"handlerName\":\"configSessionAction\",\"data\":{\"action\":\"SESSION\"},\"callbackId\":\"cb1\"}]");
        String answer = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"responseId\":\"cb1\"") && answer.contains("token-doctor-10003"));
        // An app-config request with null data is still answered, and the answer includes a
        // version field.
        page.dispatchMessageQueue("[{\"handlerName\":\"configAppAction\",\"data\":null,\"callbackId\":\"cb2\"}]");
        answer = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"responseId\":\"cb2\"") && answer.contains("version"));
    }

    @Test
    public void aConsultReportShowsItsQuestionnaireBeforeThePagesAndItsRiskNote() {
        SZReportRecorderActivity recorder = open(fromReportChannel("王磊"));
        CommonTabLayout tabs = recorder.findViewById(R.id.report_tabLayout);
        // A consult report gets two tabs, and clicking the second one shows the pager.
        assertEquals(Arrays.asList("结构化数据", "原始报告"), texts(tabs));
        tabs.getChildAt(1).performClick();
        ViewPager pager = recorder.findViewById(R.id.report_viewpager);
        assertEquals(View.GONE, recorder.findViewById(R.id.h5_webView).getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.custom_textView).getVisibility());

        // The questionnaire sits at pager position 0, so it is requested by exam order code EX0002
        // and the first image page is at position 1.
        waitFor(() -> texts(pager).contains("高血压，慢性胃炎"));
        assertEquals("EX0002", BackendServer.shared().last(SZCommonServiceEnum.questionnaire.getUrl()).param("examOrderCode"));
        assertTrue(texts(pager).containsAll(Arrays.asList("吸烟10年，偶尔饮酒，每周运动1次", "父亲：糖尿病", "青霉素过敏")));
        waitFor(() -> pageShown(pager, 1));
        // Showing position 1 fetches only the report's page 1.
        assertEquals(Arrays.asList("RPT0002/1"), pagesRequested());

        recorder.findViewById(R.id.note_textview).performClick();
        // The note view opens a dialog that holds the risk note text.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("风险解读注意事项", "血脂异常")));
    }

    @Test
    public void aTurnedScreenShowsTheSameQuestionnaireAndPages() {
        SZReportRecorderActivity recorder = open(fromReportChannel("王磊"));
        // Waiting for the first image page ensures page 1 was fetched once before the screen is
        // recreated.
        waitFor(() -> pageShown(recorder.findViewById(R.id.report_viewpager), 1));

        // recreate runs the configuration change on the same controller, so the controller stays
        // in opened for tearDown.
        SZReportRecorderActivity turned = opened.get(0).recreate().get();
        ((CommonTabLayout) turned.findViewById(R.id.report_tabLayout)).getChildAt(1).performClick();
        ViewPager pager = turned.findViewById(R.id.report_viewpager);
        waitFor(() -> texts(pager).contains("高血压，慢性胃炎") && pageShown(pager, 1));
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        waitFor(() -> pageShown(pager, 2));
        // After recreation page 1 is fetched again and page 2 is fetched once after the swipes,
        // which gives these three requests in order.
        assertEquals(Arrays.asList("RPT0002/1", "RPT0002/1", "RPT0002/2"), pagesRequested());
    }

    // ---- recording ----

    private static File merged(String examOrderCode) {
        // The merged recording lives in external storage under ShanZhen/cache, named by the exam
        // order code, and the tests compare its bytes.
        return new File(Environment.getExternalStorageDirectory(), "ShanZhen/cache/" + examOrderCode + ".amr");
    }

    /** An AMR-NB file of this many 12.2 kbit/s frames (20 ms each), as the microphone would give. */
    private static byte[] amr(int frames) {
        // Layout: the 6-byte header, then 32 bytes per frame with only each frame's first byte set
        // and the rest zero; for example amr(100) is 6 + 3200 = 3206 bytes, which is 2 seconds of
        // sound.
        byte[] file = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, file, 0, 6);
        for (int f = 0; f < frames; f++) {
            file[6 + f * 32] = 0x3C;
        }
        return file;
    }

    private static byte[] read(File file) {
        try {
            // A missing file or a read error gives an empty array, so polling waits keep going
            // instead of throwing.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** What the microphone records into the file the running MediaRecorder was given. */
    private static void speak(SZReportRecorderActivity recorder, byte[] sound) throws Exception {
        // The MediaRecorder is a private field of AmrAudioRecorder, so reflection reads it to
        // reach its shadow.
        Field field = AmrAudioRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) field.get(recorder.getAmrAudioRecorder()));
        // These checks make sure a recording from the microphone in AMR-NB is really running
        // before any bytes are written.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, mic.getOutputFormat());
        // The bytes go to the output path the screen gave the recorder, so the screen later reads
        // them as what was recorded.
        Files.write(new File(mic.getOutputPath()).toPath(), sound);
    }

    private static String shown(SZReportRecorderActivity recorder, int id) {
        return ((TextView) recorder.findViewById(id)).getText().toString();
    }

    /** Records the sound in one piece of at least one second and pauses; returns once the merge is written. */
    private static void record(SZReportRecorderActivity recorder, byte[] sound) throws Exception {
        recorder.findViewById(R.id.btn_record).performClick();
        speak(recorder, sound);
        // Waiting for the counter to reach 1 makes the piece at least one second long before the
        // pause.
        waitFor(() -> recorder.getRecordCounter() >= 1);
        recorder.findViewById(R.id.btn_record).performClick();
        // With one piece the merged file must equal the sound byte for byte; the path is fixed to
        // EX0003, so this helper fits only order SO0003.
        waitFor(() -> Arrays.equals(sound, read(merged("EX0003"))));
    }

    private static void submit() {
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Finish must have shown this confirmation first, and its positive button starts the
        // upload.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确认完成报告解读录制？"));
        confirm.findViewById(R.id.alert_positive_textView).performClick();
    }

    @Test
    public void recordingPausesResumesIntoOneFileAndPlaysItBack() throws Exception {
        SZReportRecorderActivity recorder = open(fromPush("SO0003"));
        ImageButton record = recorder.findViewById(R.id.btn_record);
        ImageButton play = recorder.findViewById(R.id.btn_play);
        Button finish = recorder.findViewById(R.id.btn_finish);
        // Before anything is recorded, the end label shows 30:00.
        assertEquals("30:00", shown(recorder, R.id.end_textview));

        record.performClick();
        // While recording, play and finish stay disabled.
        assertFalse(play.isEnabled());
        assertFalse(finish.isEnabled());
        byte[] first = amr(100);
        speak(recorder, first);
        waitFor(() -> shown(recorder, R.id.start_textview).equals("0:01"));
        record.performClick();
        // Pausing writes the merge, and with a single piece the merged file equals the first
        // recording.
        waitFor(() -> Arrays.equals(first, read(merged("EX0003"))));
        assertTrue(play.isEnabled() && record.isEnabled() && finish.isEnabled());

        record.performClick();
        byte[] second = amr(50);
        speak(recorder, second);
        record.performClick();
        // A second piece is appended without its 6-byte header: 3206 + 1606 - 6 = 4806 bytes.
        byte[] both = new byte[first.length + second.length - 6];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 6, both, first.length, second.length - 6);
        waitFor(() -> Arrays.equals(both, read(merged("EX0003"))));

        // The shadow player needs a duration registered for this path; 3000 ms gives the end label
        // 0:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(merged("EX0003").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        play.performClick();
        assertEquals("0:03", shown(recorder, R.id.end_textview));
        // Right after play the start label reads 0:01, and recording is disabled while playing.
        assertEquals("0:01", shown(recorder, R.id.start_textview));
        assertFalse(record.isEnabled());
        // 2100 ms of virtual time moves the clock into the last second of the 3 s file.
        advance(2100);
        // The player's once-a-second tick in its last second ends playing.
        waitFor(() -> shown(recorder, R.id.start_textview).equals("0:00") && record.isEnabled());
        assertTrue(play.isEnabled() && finish.isEnabled());
    }

    @Test
    public void anEarlierRecordingIsDownloadedAndPlays() {
        SZReportRecorderActivity recorder = open(fromPush("SO0004"));
        Button finish = recorder.findViewById(R.id.btn_finish);
        // Order SO0004 was already submitted: finish shows the submitted label and is disabled,
        // record is hidden, and the end label shows the stored 44 s.
        assertEquals("报告解读已提交", finish.getText().toString());
        assertFalse(finish.isEnabled());
        assertEquals(View.GONE, recorder.findViewById(R.id.btn_record).getVisibility());
        assertEquals("0:44", shown(recorder, R.id.end_textview));

        // The server's 44 s recording: a 6-byte header and 50 frames of 32 bytes a second.
        File cached = merged("EX0004");
        // Waiting for the exact length, 70406 bytes, means the download has completed.
        waitFor(() -> cached.length() == 6 + 44 * 50 * 32);
        // The file came from the static report path for this order code.
        assertNotNull(BackendServer.shared().last("/static/report/SO0004.amr"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(44000, 0));
        recorder.findViewById(R.id.btn_play).performClick();
        assertEquals("0:01", shown(recorder, R.id.start_textview));
        assertEquals("0:44", shown(recorder, R.id.end_textview));
        // Ten seconds of virtual time move the start label from 0:01 to 0:11.
        advance(10000);
        waitFor(() -> shown(recorder, R.id.start_textview).equals("0:11"));
    }

    @Test
    public void theFinishedRecordingIsUploadedAndTheScreenShowsItSubmitted() throws Exception {
        SZReportRecorderActivity recorder = open(fromPush("SO0003"));
        // 400 frames make 8 seconds of sound.
        byte[] sound = amr(400);
        record(recorder, sound);
        // The counter read after recording is the duration the upload must report, as text.
        String seconds = String.valueOf(recorder.getRecordCounter());
        recorder.findViewById(R.id.btn_finish).performClick();
        submit();

        Button finish = recorder.findViewById(R.id.btn_finish);
        waitFor(() -> finish.getText().toString().equals("报告解读已提交"));
        Received upload = BackendServer.shared().last(SZCommonServiceEnum.uploadAudioFile.getUrl());
        // With one piece recorded, the uploaded file equals the sound exactly.
        assertArrayEquals(sound, upload.files("uploadFile").get(0).bytes);
        assertEquals(seconds, upload.param("audioDuration"));
        assertEquals("D001", upload.param("doctorCode"));
        assertEquals("SO0003", upload.param("orderCode"));
        assertFalse(finish.isEnabled());
        assertEquals(View.GONE, recorder.findViewById(R.id.btn_record).getVisibility());
        // After submitting, playback stays available while recording is gone.
        assertTrue(recorder.findViewById(R.id.btn_play).isEnabled());

        // Opened again, the order is read and its recording is the one the server now serves.
        Intent again = fromPush("SO0003");
        // Opened again, the intent reports the upload as finished, with the same duration and the
        // server's URL for the file.
        assertEquals("1", again.getStringExtra("isUploadFinished"));
        assertEquals(seconds, again.getStringExtra("audioDuration"));
        assertEquals("https://apiapp.healthapp.example/static/report/SO0003.amr", again.getStringExtra("amrAudioURL"));
    }

    @Test
    public void aFailedUploadLeavesTheRecordingReadyToSubmitAgain() throws Exception {
        SZReportRecorderActivity recorder = open(fromPush("SO0003"));
        byte[] sound = amr(400);
        record(recorder, sound);
        // Replacing the session with an expired token makes the server reject the upload.
        SZDataManagerUtil.getInstance().setSession("139****0003", "U10003", "expired-token", "M10003", "0", "1");
        Button finish = recorder.findViewById(R.id.btn_finish);
        finish.performClick();
        submit();

        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("登录已失效，请重新登录"));
        // Dismissing the login dialog leaves finish enabled and relabelled, so the same recording
        // can be submitted again.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_negative_textView).performClick();
        assertTrue(finish.isEnabled());
        assertEquals("完成", finish.getText().toString());

        // Signing in again restores a valid session, and the retry uploads the same bytes.
        signIn("U10003");
        finish.performClick();
        submit();
        waitFor(() -> finish.getText().toString().equals("报告解读已提交"));
        assertArrayEquals(sound, BackendServer.shared().last(SZCommonServiceEnum.uploadAudioFile.getUrl()).files("uploadFile").get(0).bytes);
    }

    @Test
    public void aRecordingTooShortToBeSpeechIsOnlyOfferedAgain() throws Exception {
        SZReportRecorderActivity recorder = open(fromPush("SO0003"));
        // A 2-second recording gets a problem dialog at finish instead of the confirmation.
        record(recorder, amr(100));
        recorder.findViewById(R.id.btn_finish).performClick();
        Dialog problem = ShadowDialog.getLatestDialog();
        assertTrue(texts(problem.getWindow().getDecorView()).contains("音频录制内容出现问题，请先进行播放验证或重新录制～"));

        // The negative button resets the screen to its state before recording: timer at 30:00,
        // play and finish disabled, record enabled, and no upload sent.
        problem.findViewById(R.id.alert_negative_textView).performClick();
        assertEquals("30:00", shown(recorder, R.id.end_textview));
        assertFalse(recorder.findViewById(R.id.btn_play).isEnabled());
        assertFalse(recorder.findViewById(R.id.btn_finish).isEnabled());
        assertTrue(recorder.findViewById(R.id.btn_record).isEnabled());
        assertEquals(0, requests(SZCommonServiceEnum.uploadAudioFile));
    }
}
