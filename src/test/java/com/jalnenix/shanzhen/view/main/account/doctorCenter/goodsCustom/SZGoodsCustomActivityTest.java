/*
 * Tests the package customise screen for one question order: loading its detail, choosing additive
 * goods in a picker dialog whose selection the backend checks for conflicts, removing goods, and
 * answering by recorded voice or by text. Helpers find shown dialogs newest first, read the item
 * rows that are laid out, and reach the audio recorder's private fields to find the file the
 * MediaRecorder writes. After each answer the tests reopen the order to check what the backend
 * kept. open(), dialogWith() and tapAlertButton() are also used by the decline test.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.signInDoctorWithMicrophone;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioRecorder;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.fragment.SZAudioRecordView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Customising a checkup package (WD0003 recommends goods 101 and 201) and answering it, as the doctor D001. */
@RunWith(BackendRunner.class)
@Config(qualifiers = "h2000dp")
public class SZGoodsCustomActivityTest {

    @Before
    public void setUp() {
        // Signs in the doctor with the microphone available, so the audio button can record
        // without a permission prompt; one test denies it again itself.
        signInDoctorWithMicrophone();
    }

    /** Opens the screen with the extras SZWenDaChannelFragment puts for a non-NORMAL question, once its detail is shown. */
    static SZGoodsCustomActivity open(String orderCode) {
        // The same two extras the question channel passes for such a question.
        Intent intent = new Intent().putExtra("orderCode", orderCode).putExtra("doctorCode", "D001");
        SZGoodsCustomActivity screen = Robolectric.buildActivity(SZGoodsCustomActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.content_listView);
        // The adapter is set only once the order detail arrives; idle() then runs pending layout
        // so rows exist as children before callers read them.
        waitFor(() -> list.getAdapter() != null);
        idle();
        return screen;
    }

    /** The newest shown dialog that holds a view with this id. */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the most recently shown dialog and skips dismissed ones, so a new alert
        // is found even while an older dialog with the same ids is still listed.
        for (int k = shown.size() - 1; k >= 0; k--) {
            if (shown.get(k).isShowing() && shown.get(k).findViewById(id) != null) return shown.get(k);
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    static void tapAlertButton(int buttonId) {
        dialogWith(buttonId).findViewById(buttonId).performClick();
        // Runs the click's posted work before the caller asserts.
        idle();
    }

    private static List<String> items(ListView list) {
        // Only laid-out children are read, so rows outside the screen would be missed; the
        // 2000dp-tall configuration keeps every row on screen. Rows without an item text view,
        // such as the question or the add-more row, are skipped.
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.item_textView);
            if (item != null) out.add(item.getText().toString());
        }
        return out;
    }

    /** Long-presses the item's row and confirms the removal. */
    private static void removeItem(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.item_textView);
            // Every row whose name matches is long-pressed, not only the first.
            if (item != null && item.getText().toString().equals(name)) list.getChildAt(i).performLongClick();
        }
        Dialog confirm = dialogWith(R.id.alert_positive_textView);
        // The confirm dialog must show its title, the item's name, then the cancel and confirm
        // labels, in that order.
        assertEquals(asList("确认删除加项", name, "再等等", "是"), texts(confirm.getWindow().getDecorView()));
        tapAlertButton(R.id.alert_positive_textView);
    }

    /** Taps the flat row of the picker's right-hand list (groups and the goods of the open group). */
    private static void tapPickerRow(ExpandableListView groups, int flatPosition) {
        // The flat position serves as child index, position and id alike; flat positions count
        // group rows and the open group's goods together.
        groups.performItemClick(groups.getChildAt(flatPosition), flatPosition, flatPosition);
        idle();
    }

    /** Opens the additive picker and the "心血管" group of its first package. */
    private static Dialog openPickerOnCardiology(SZGoodsCustomActivity screen) {
        screen.findViewById(R.id.addittive_textView).performClick();
        Dialog picker = dialogWith(R.id.tag2_listView);
        ExpandableListView groups = picker.findViewById(R.id.tag2_listView);
        waitFor(() -> groups.getAdapter() != null);
        idle();
        // Before a group is opened the picker shows its title, the confirm label, the package tab
        // labels and the group headers.
        assertEquals(asList("选择体检加项", "确定", "体检加项包", "营养方案", "心血管", "肿瘤筛查"), texts(picker.getWindow().getDecorView()));
        tapPickerRow(groups, 0);
        // With group 0 open, flat row 0 is the group, rows 1 to 3 are its goods (101, 102 and 105
        // in the tests below) and row 4 is the next group; the later taps rely on these positions.
        assertEquals(asList("心血管", "心脏彩超", "颈动脉彩超", "心血管深度筛查包", "肿瘤筛查"), texts(groups));
        return picker;
    }

    private static List<Integer> goodsIds(String json) {
        List<Integer> ids = new ArrayList<>();
        // Expects a JSON array of objects with a numeric goodsId and keeps array order; an empty
        // string is not an array, which is why the text answer compares idListStr as a string.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            ids.add(e.getAsJsonObject().get("goodsId").getAsInt());
        }
        return ids;
    }

    /** An AMR-NB file of this many seconds, as the microphone would give. */
    private static byte[] amr(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
        // Six header bytes plus fifty 32-byte frames per second: amr(2) is 6 + 100 × 32 = 3206
        // bytes.
        for (int f = 0; f < seconds * 50; f++) {
            out.write(0x3C);
            out.writeBytes(new byte[31]);
        }
        return out.toByteArray();
    }

    /** The file the recorder dialog's MediaRecorder writes into. */
    private static File recordingFile(SZAudioRecordView recordView) throws Exception {
        // Reads the record view's private amrAudioRecorder and that object's private MediaRecorder
        // by reflection; renaming either field makes these calls throw NoSuchFieldException.
        Field recorderField = SZAudioRecordView.class.getDeclaredField("amrAudioRecorder");
        recorderField.setAccessible(true);
        Field mediaField = AmrAudioRecorder.class.getDeclaredField("recorder");
        mediaField.setAccessible(true);
        MediaRecorder media = (MediaRecorder) mediaField.get(recorderField.get(recordView));
        // Robolectric's MediaRecorder shadow keeps the configured output path but writes no audio,
        // so the tests write their own bytes to this file.
        return new File(shadowOf(media).getOutputPath());
    }

    @Test
    public void theDoctorCustomisesThePackageAndAnswersByVoice() throws Exception {
        SZGoodsCustomActivity screen = open("WD0003");
        ListView list = screen.findViewById(R.id.content_listView);
        assertTrue(texts(list).contains("想给父母的体检加一些心血管相关项目，有什么推荐？"));
        // Before any change the list holds the question and the two recommended goods; the decline
        // bar shows and the answer bar stays hidden until goods are settled.
        assertEquals(asList("心脏彩超", "控糖营养方案"), items(list));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.right_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.chatbarLayout).getVisibility());

        // add 颈动脉彩超 (102) in the picker; the server finds no conflict
        Dialog picker = openPickerOnCardiology(screen);
        // Flat row 2 is goods 102 in the opened group.
        tapPickerRow(picker.findViewById(R.id.tag2_listView), 2);
        picker.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> !picker.isShowing());
        // The conflict check sends the whole resulting list: the existing 101 and 201, then the
        // added 102.
        assertEquals(asList(101, 201, 102), goodsIds(BackendServer.shared().last(SZCommonServiceEnum.additiveMutex.getUrl()).param("goodsList")));
        assertEquals(asList("心脏彩超", "控糖营养方案", "颈动脉彩超"), items(list));
        // Once goods are chosen, an add-more row in the list takes over from the add button and
        // the answer bar appears.
        assertTrue(texts(list).contains("+ 继续添加"));
        assertEquals(View.GONE, screen.findViewById(R.id.addittive_textView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chatbarLayout).getVisibility());

        // a long press removes 控糖营养方案 once confirmed
        removeItem(list, "控糖营养方案");
        assertEquals(asList("心脏彩超", "颈动脉彩超"), items(list));

        // record, stop, submit and confirm
        screen.findViewById(R.id.btn_chatbar_audio).performClick();
        Dialog recorder = dialogWith(R.id.btn_pos);
        byte[] voice = amr(2);
        // The bytes must be in place before the stop tap, which yields the merged file named after
        // the order code; for one recording its length equals the planted 3206 bytes.
        Files.write(recordingFile(screen.getAudioRecordView()).toPath(), voice);
        recorder.findViewById(R.id.audio_imageButton).performClick();
        File merged = new File(Environment.getExternalStorageDirectory(), "ShanZhen/cache/WD0003.amr");
        waitFor(() -> merged.length() == voice.length);
        // Submitting asks for confirmation first, and only the positive button sends the answer.
        recorder.findViewById(R.id.btn_pos).performClick();
        idle();
        assertEquals("是否确认提交回答和推荐结果", ((TextView) dialogWith(R.id.alert_title_textView).findViewById(R.id.alert_title_textView)).getText().toString());
        tapAlertButton(R.id.alert_positive_textView);
        waitFor(() -> screen.findViewById(R.id.chatbarLayout).getVisibility() == View.GONE);

        Received answer = BackendServer.shared().last(SZCommonServiceEnum.wendaAnswer.getUrl());
        assertEquals("WD0003", answer.param("orderCode"));
        // After the removal only 101 and 102 are sent, and the upload holds exactly the planted
        // bytes, with no text for a voice answer.
        assertEquals(asList(101, 102), goodsIds(answer.param("idListStr")));
        assertArrayEquals(voice, answer.files("uploadFile").get(0).bytes);
        assertEquals("", answer.param("answerTextContent"));
        assertFalse(recorder.isShowing());
        // Once answered, the decline bar hides and the list gains the answer section.
        assertEquals(View.GONE, screen.findViewById(R.id.right_bar).getVisibility());
        assertTrue(texts(list).contains("您的加项解答"));

        // the server keeps the answer: opened again, the order shows it, its items and the voice length
        SZGoodsCustomActivity again = open("WD0003");
        ListView answered = again.findViewById(R.id.content_listView);
        assertEquals(asList("心脏彩超", "颈动脉彩超"), items(answered));
        // The backend keeps the voice length: two seconds of frames show as 0:02.
        assertTrue(texts(answered).containsAll(asList("您的加项解答", "0:02")));
        assertEquals(View.GONE, again.findViewById(R.id.addittive_textView).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.right_bar).getVisibility());
    }

    @Test
    public void aMutexConflictShowsTheServersMessageAndKeepsThePickerOpen() {
        SZGoodsCustomActivity screen = open("WD0003");
        ListView list = screen.findViewById(R.id.content_listView);
        Dialog picker = openPickerOnCardiology(screen);
        ExpandableListView groups = picker.findViewById(R.id.tag2_listView);

        // 心血管深度筛查包 (105) cannot go with 心脏彩超 (101)
        tapPickerRow(groups, 3);
        picker.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.alert_title_textView) != null));
        Dialog alert = dialogWith(R.id.alert_title_textView);
        // The alert shows the server's conflict message, and its single button only dismisses the
        // alert.
        assertEquals(asList("以下加项功能重复，请重新选择", "“心脏彩超”与“心血管深度筛查包”不能同时添加", "知道了"),
                texts(alert.getWindow().getDecorView()));
        tapAlertButton(R.id.alert_negative_textView);
        assertTrue(picker.isShowing());
        // While the conflict stands nothing is applied: the answer bar stays hidden and the add
        // button stays.
        assertEquals(View.GONE, screen.findViewById(R.id.chatbarLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addittive_textView).getVisibility());

        // un-ticking 心脏彩超 resolves it
        tapPickerRow(groups, 1);
        picker.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> !picker.isShowing());
        // With 101 unticked, 201 remains and 105 is added after it.
        assertEquals(asList("控糖营养方案", "心血管深度筛查包"), items(list));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chatbarLayout).getVisibility());
    }

    @Test
    public void withEveryItemRemovedTheDoctorAnswersByTextWithoutAdditives() {
        SZGoodsCustomActivity screen = open("WD0003");
        ListView list = screen.findViewById(R.id.content_listView);
        removeItem(list, "心脏彩超");
        removeItem(list, "控糖营养方案");
        assertEquals(asList(), items(list));
        // With no items left the list asks the doctor to choose goods.
        assertTrue(texts(list).contains("根据以上信息，请为用户选择体检加项"));

        screen.findViewById(R.id.noaddtitive_textView).performClick();
        idle();
        // The no-additive choice switches the prompt to a free voice or text answer and hides the
        // add button.
        assertTrue(texts(list).contains("请点击下方为用户语音或文字描述加项"));
        assertEquals(View.GONE, screen.findViewById(R.id.addittive_textView).getVisibility());
        ((EditText) screen.findViewById(R.id.et_sendmessage)).setText("目前的套餐已经足够，无需加项。");
        screen.findViewById(R.id.btn_chatbar_send).performClick();
        idle();
        // Sending text also asks for confirmation first, and the positive button submits it.
        tapAlertButton(R.id.alert_positive_textView);
        waitFor(() -> screen.findViewById(R.id.chatbarLayout).getVisibility() == View.GONE);

        Received answer = BackendServer.shared().last(SZCommonServiceEnum.wendaAnswer.getUrl());
        assertEquals("目前的套餐已经足够，无需加项。", answer.param("answerTextContent"));
        // With no goods idListStr is an empty string, and no file is uploaded.
        assertEquals("", answer.param("idListStr"));
        assertTrue(answer.files("uploadFile").isEmpty());
        assertTrue(texts(list).containsAll(asList("您的加项解答", "目前的套餐已经足够，无需加项。")));

        ListView answered = open("WD0003").findViewById(R.id.content_listView);
        // Reopened, the order keeps no items and shows the text answer.
        assertEquals(asList(), items(answered));
        assertTrue(texts(answered).contains("目前的套餐已经足够，无需加项。"));
    }

    @Test
    public void aRecordingStoppedAtItsTimeLimitPlaysOnTheNextTap() throws Exception {
        SZGoodsCustomActivity screen = open("WD0003");
        // The no-additive choice comes first so the audio button works without choosing goods.
        screen.findViewById(R.id.noaddtitive_textView).performClick();
        screen.findViewById(R.id.btn_chatbar_audio).performClick();
        Dialog recorder = dialogWith(R.id.btn_pos);
        SZAudioRecordView recordView = screen.getAudioRecordView();
        byte[] voice = amr(2);
        Files.write(recordingFile(recordView).toPath(), voice);

        // one second before the limit, the next tick stops the recording by itself
        Field limitField = SZAudioRecordView.class.getDeclaredField("recordDuration");
        limitField.setAccessible(true);
        Field durationField = SZAudioRecordView.class.getDeclaredField("audioDuration");
        durationField.setAccessible(true);
        // recordDuration is read as minutes and multiplied by 60 for the limit in seconds; with
        // the title asserted below, the limit is 3600, so audioDuration starts at 3599 and the
        // next tick reaches 3600 and stops the recording.
        int limit = limitField.getInt(recordView) * 60;
        durationField.setInt(recordView, limit - 1);
        waitFor(() -> recordView.getAudioDuration() == limit);
        File merged = new File(Environment.getExternalStorageDirectory(), "ShanZhen/cache/WD0003.amr");
        waitFor(() -> merged.length() == voice.length);
        assertEquals("60:00", ((TextView) recorder.findViewById(R.id.txt_title)).getText().toString());

        // Robolectric's MediaPlayer shadow needs media info registered for a data source before it
        // plays; the merged file gets 2000 ms of audio and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(merged.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // After the automatic stop the same button plays the recording: the dialog stays up and
        // still offers its submit button.
        recorder.findViewById(R.id.audio_imageButton).performClick();
        idle();
        assertTrue(recorder.isShowing());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btn_pos).getVisibility());
    }

    @Test
    public void aDismissedPermissionDialogLeavesTheScreenOpen() {
        SZGoodsCustomActivity screen = open("WD0003");
        // With the permission denied, the audio tap first shows an explanation alert whose
        // positive button makes the screen request the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.noaddtitive_textView).performClick();
        screen.findViewById(R.id.btn_chatbar_audio).performClick();
        idle();
        tapAlertButton(R.id.alert_positive_textView);

        // the system answers a dismissed dialog with no permissions and no results
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The result comes back with the recorded request code and empty arrays.
        screen.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertFalse(screen.isFinishing());
        // The screen neither finishes nor hides its answer bar.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chatbarLayout).getVisibility());
    }

    @Test
    public void thePickerShownAgainDropsTheRowsOfItsLastShowing() {
        SZGoodsCustomActivity screen = open("WD0003");
        Dialog picker = openPickerOnCardiology(screen);
        // Closing the picker only hides it; the screen keeps the same picker object for the next
        // showing.
        picker.findViewById(R.id.close_imageButton).performClick();
        idle();

        // shown again while the list cannot load: no rows of the first showing stay to be tapped
        BackendServer.shared().fail(SZCommonServiceEnum.additiveItem.getUrl(), "E0001", "加项列表加载失败");
        // show() is called directly on the picker object the screen exposes, not through the add
        // button.
        screen.getAdditiveItemView().show();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.alert_title_textView) != null));
        tapAlertButton(R.id.alert_negative_textView);
        assertTrue(picker.isShowing());
        // Only the title and confirm label remain: the group and goods rows of the first showing
        // were cleared before the failed load.
        assertEquals(asList("选择体检加项", "确定"), texts(picker.getWindow().getDecorView()));
    }
}
