/*
 * Tests the question-and-answer screen as doctor D001 against the local backend, with a tall
 * screen qualifier so every list row is laid out and reachable through getChildAt. open adds the
 * doctor code to the intent, waits for the content list to get an adapter, then drains the main
 * looper so the rows exist. Tests act on rows and dialogs, using dialogWith to find the newest
 * dialog still showing a given view. They then check the screen and the parameters the backend
 * received, covering the three-level tag picker, a text answer and the report preview row.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static com.jalnenix.shanzhen.view.main.account.doctorCenter.DoctorCenterTests.signInDoctorWithMicrophone;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Answering a NORMAL question as the doctor D001: tags, a text answer, the report preview. */
@RunWith(BackendRunner.class)
@Config(qualifiers = "h2000dp")
public class SZWenDaActivityTest {

    @Before
    public void setUp() {
        signInDoctorWithMicrophone();
    }

    /** Opens the screen with the extras SZWenDaChannelFragment puts, once its detail is shown. */
    private static SZWenDaActivity open(Intent intent) {
        // doctorCode is added here, so callers pass only the order code and an optional preview
        // URL.
        SZWenDaActivity screen = Robolectric.buildActivity(SZWenDaActivity.class, intent.putExtra("doctorCode", "D001")).setup().get();
        ListView list = screen.findViewById(R.id.content_listView);
        waitFor(() -> list.getAdapter() != null);
        // Draining the main looper after the adapter is set lets the rows lay out before tests
        // read them.
        idle();
        return screen;
    }

    private static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Several dialogs can be open at once, such as the picker and a confirmation, so the
        // search runs from the newest; if none is showing with the view, it fails naming the id.
        for (int k = shown.size() - 1; k >= 0; k--) {
            if (shown.get(k).isShowing() && shown.get(k).findViewById(id) != null) return shown.get(k);
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theDoctorTagsTheQuestionAndAnswersByText() {
        SZWenDaActivity screen = open(new Intent().putExtra("orderCode", "WD0001"));
        ListView list = screen.findViewById(R.id.content_listView);
        View question = list.getChildAt(0);
        assertEquals("最近总是头晕，血压150/95，需要吃药吗？", text(question, R.id.question_textView));
        // At first the second tag slot shows "+" as an empty slot to add to.
        assertEquals(asList("高血压", "+", "点击标签即可修改"),
                asList(text(question, R.id.tag1_textView), text(question, R.id.tag2_textView), text(question, R.id.changeTag_textView)));

        // "+" opens the three-level tag picker: 内分泌 > 糖尿病 > 2型糖尿病
        question.findViewById(R.id.tag2_textView).performClick();
        Dialog picker = dialogWith(R.id.tag2_listView);
        ListView level1 = picker.findViewById(R.id.tag1_listView);
        ExpandableListView level2 = picker.findViewById(R.id.tag2_listView);
        // The second level first lists the children of the first category.
        waitFor(() -> texts(level2).equals(asList("高血压", "血脂异常")));
        assertEquals(asList("心血管", "内分泌", "消化"), texts(level1));
        // Clicking the second category loads its own list into the second level.
        level1.performItemClick(level1.getChildAt(1), 1, 1);
        waitFor(() -> texts(level2).equals(asList("糖尿病", "甲状腺结节")));
        // Clicking the first group expands it, which inserts its child right after it.
        level2.performItemClick(level2.getChildAt(0), 0, 0);
        waitFor(() -> texts(level2).equals(asList("糖尿病", "2型糖尿病", "甲状腺结节")));
        // Confirm puts the chosen third-level tag into the second slot.
        picker.findViewById(R.id.confirm_button).performClick();
        idle();
        question = list.getChildAt(0);
        assertEquals(asList("高血压", "2型糖尿病"), asList(text(question, R.id.tag1_textView), text(question, R.id.tag2_textView)));

        // the text answer is sent once confirmed, with the tags
        ((EditText) screen.findViewById(R.id.et_sendmessage)).setText("建议低盐饮食，每天早晚测量血压。");
        screen.findViewById(R.id.btn_chatbar_send).performClick();
        // Idling lets the confirmation dialog show before it is looked up.
        idle();
        Dialog confirm = dialogWith(R.id.alert_positive_textView);
        // The confirmation repeats the answer between its title and its two buttons.
        assertEquals(asList("您的回答", "建议低盐饮食，每天早晚测量血压。", "取消", "提交"), texts(confirm.getWindow().getDecorView()));
        confirm.findViewById(R.id.alert_positive_textView).performClick();
        // The chat bar hides once the backend accepts the answer.
        waitFor(() -> screen.findViewById(R.id.chatbarLayout).getVisibility() == View.GONE);

        Received answer = BackendServer.shared().last(SZCommonServiceEnum.wendaAnswer.getUrl());
        assertEquals("WD0001", answer.param("orderCode"));
        // Tag codes are sent as a JSON array in slot order; a text-only answer sends an empty id
        // list and no files.
        assertEquals("[\"T101\",\"T20101\"]", answer.param("tagCodeList"));
        assertEquals("建议低盐饮食，每天早晚测量血压。", answer.param("answerTextContent"));
        assertEquals("", answer.param("idListStr"));
        assertTrue(answer.files("uploadFile").isEmpty());
        idle();
        // The answer becomes the second row, the right bar goes away, and the tag hint turns
        // invisible, so tags can no longer be changed.
        assertEquals("建议低盐饮食，每天早晚测量血压。", text(list.getChildAt(1), R.id.answer_textView));
        assertEquals(View.GONE, screen.findViewById(R.id.right_bar).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.changeTag_textView).getVisibility());
    }

    @Test
    public void confirmingTheTagPickerBeforeATagIsChosenChangesNoTag() {
        SZWenDaActivity screen = open(new Intent().putExtra("orderCode", "WD0001"));
        ListView list = screen.findViewById(R.id.content_listView);
        list.getChildAt(0).findViewById(R.id.tag2_textView).performClick();
        Dialog picker = dialogWith(R.id.tag2_listView);
        ExpandableListView level2 = picker.findViewById(R.id.tag2_listView);
        waitFor(() -> texts(level2).equals(asList("高血压", "血脂异常")));

        // Confirming with nothing chosen leaves the picker open and both tag slots as they were.
        picker.findViewById(R.id.confirm_button).performClick();
        idle();
        assertTrue(picker.isShowing());
        View question = list.getChildAt(0);
        assertEquals(asList("高血压", "+"), asList(text(question, R.id.tag1_textView), text(question, R.id.tag2_textView)));
    }

    @Test
    public void theReportPreviewRowOpensTheReportPage() {
        String url = "https://apiapp.example/app/report/index?orderCode=EX0003";
        SZWenDaActivity screen = open(new Intent().putExtra("orderCode", "WD0002").putExtra("reportPreviewURL", url));
        ListView list = screen.findViewById(R.id.content_listView);
        // Row 0 lists the abnormal findings one per line, and with no second tag yet the hint asks
        // to add one with "+".
        assertEquals("总胆固醇 6.8mmol/L\n甘油三酯 2.6mmol/L", text(list.getChildAt(0), R.id.abnormal_textView));
        assertEquals("点击\"+\"添加标签", text(list.getChildAt(0), R.id.changeTag_textView));
        assertEquals("预览体检报告", text(list.getChildAt(1), R.id.key_textView));

        // The preview row starts the hybrid screen for a result, passing the URL as h5URL with
        // request code 2001.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SZHybridActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(url, started.intent.getStringExtra("h5URL"));
        assertEquals(2001, started.requestCode);
    }
}
