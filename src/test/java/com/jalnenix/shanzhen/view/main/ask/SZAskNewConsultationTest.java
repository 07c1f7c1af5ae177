/*
 * Walks the new-consultation flow screen by screen against the backend test server: content,
 * profile, doctor choice, then the payment or success page, and finally the chat. next() checks
 * each startActivityForResult call, and open() builds the started intent as the next activity.
 * Robolectric does not deliver results between these screens, so handBack() feeds each finished
 * child's result to its parent, innermost first. opened keeps every controller so tearDown() can
 * destroy them. Request parameters and uploaded files are read from the server's latest
 * askOrdered, payOrder and syncPay requests.
 */
package com.jalnenix.shanzhen.view.main.ask;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity;
import com.jalnenix.shanzhen.view.extern.pay.SZPayActivity;
import com.jalnenix.shanzhen.view.extern.pay.SZPaySucceedActivity;
import com.jalnenix.shanzhen.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A new consultation: question and images, the patient's profile, the doctor, and the order it makes. */
@RunWith(BackendRunner.class)
public class SZAskNewConsultationTest {

    /**
     * Holds controllers in the order they were opened, and tearDown() destroys them in that order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Ends the screens that keep running (the chat's polling, the cashier's pay subscription). */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** The next screen the activity started for a result: its class and request code are checked. */
    private static IntentForResult next(Activity from, Class<?> screen, int requestCode) {
        // Takes the oldest pending start-for-result. Clearing afterwards drops any other queued
        // starts, so a later next() or peek on the same activity only sees newer starts.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        shadowOf(from).clearNextStartedActivities();
        return started;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The finished child hands its result to the parent that started it. */
    private static void handBack(Activity child, Activity parent, IntentForResult started) {
        // The child must be finishing with RESULT_OK. receiveResult matches started.intent to its
        // original request code and delivers the child's result intent.
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(parent).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
    }

    private static List<String> params(Received received, String... names) {
        // Values come back in the order of names, so the expected lists line up position by
        // position.
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(received.param(name));
        }
        return values;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void chooseSex(SZAskProfileActivity profile, int item) {
        // bg1_view opens the sex sheet. Item 0 is sent to askOrdered as userGender "M".
        profile.findViewById(R.id.bg1_view).performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(item);
    }

    /**
     * The month is zero-based as in DatePickerDialog, so (1985, 5, 1) reaches the server as
     * "1985-06-01" and (1990, 2, 8) as "1990-03-08".
     */
    private static void chooseBirth(SZAskProfileActivity profile, int year, int month, int day) {
        profile.findViewById(R.id.bg2_view).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Intent profileIntent(String question) {
        // Supplies the question and an empty image list, which are the extras the profile and
        // doctor screens read when a test starts them directly.
        return new Intent(RuntimeEnvironment.getApplication(), SZAskProfileActivity.class)
                .putExtra("question", question).putStringArrayListExtra("images", new ArrayList<>());
    }

    @Test
    public void aFreeConsultationGoesThroughEveryStepAndComesBackToTheListWhichOpensItsChat() throws Exception {
        signIn("U10001");
        SZAskActivity list = open(SZAskActivity.class, new Intent(RuntimeEnvironment.getApplication(), SZAskActivity.class));
        waitFor(() -> list.findViewById(R.id.right_bar).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.right_bar).performClick();
        IntentForResult toContent = next(list, SZAskContentActivity.class, 2001);
        SZAskContentActivity content = open(SZAskContentActivity.class, toContent.intent);

        ((EditText) content.findViewById(R.id.question_editText)).setText("  体检发现甲状腺结节，需要复查吗？ ");
        // With the read permission already granted, the add button starts ACTION_PICK directly.
        shadowOf(content.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        content.findViewById(R.id.addImage_button).performClick();
        IntentForResult pick = shadowOf(content).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = new File(content.getCacheDir(), "nodule.png");
        Files.write(image.toPath(), SZAskDetailActivityTest.PNG);
        shadowOf(content).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image appears as one thumbnail in images_layout.
        assertEquals(1, ((LinearLayout) content.findViewById(R.id.images_layout)).getChildCount());
        content.findViewById(R.id.next_button).performClick();
        // Both content to profile and profile to doctor use request code 1001.
        IntentForResult toProfile = next(content, SZAskProfileActivity.class, 1001);
        SZAskProfileActivity profile = open(SZAskProfileActivity.class, toProfile.intent);

        chooseSex(profile, 0);
        chooseBirth(profile, 1985, 5, 1);
        profile.findViewById(R.id.submit_button).performClick();
        IntentForResult toDoctor = next(profile, SZAskDoctorActivity.class, 1001);
        SZAskDoctorActivity doctors = open(SZAskDoctorActivity.class, toDoctor.intent);

        waitFor(() -> doctors.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
        assertEquals("提交问诊", text(doctors, R.id.submit_button));
        ListView rows = doctors.findViewById(R.id.content_listView);
        // Three doctors, each with name, hospital grade and price. The third is priced ￥0.00,
        // which makes this order free.
        assertEquals(List.of("陈静", "三级甲等", "￥29.00", "刘洋", "三级甲等", "￥49.00", "赵敏", "二级甲等", "￥0.00"),
                texts(rows));
        // Choosing position 2 moves the check mark there, and it leaves the first doctor, which
        // starts out checked.
        shadowOf(rows).performItemClick(2);
        idle(); // the check mark moves to the tapped doctor
        int[] marks = new int[3];
        for (int k = 0; k < 3; k++) {
            ImageView mark = rows.getChildAt(k).findViewById(R.id.check_imageView);
            marks[k] = shadowOf(mark.getDrawable()).getCreatedFromResId();
        }
        assertArrayEquals(new int[] {R.mipmap.btn_check_normal, R.mipmap.btn_check_normal, R.mipmap.btn_check_selected}, marks);
        doctors.findViewById(R.id.submit_button).performClick();
        // The screen starts the next activity only after askOrdered has been answered, so the
        // request can be read at this point.
        waitFor(() -> shadowOf(doctors).peekNextStartedActivityForResult() != null);
        Received ordered = BackendServer.shared().last(SZCommonServiceEnum.askOrdered.getUrl());
        // questionContent is trimmed, sex item 0 gives "M", the picked date is formatted, and the
        // codes belong to the chosen doctor.
        assertEquals(List.of("体检发现甲状腺结节，需要复查吗？", "M", "1985-06-01", "AD103", "DP03", "I0203"),
                params(ordered, "questionContent", "userGender", "userBirthDay", "doctorCode", "deptCode", "institCode"));
        assertArrayEquals(SZAskDetailActivityTest.PNG, ordered.files("imageFiles").get(0).bytes);

        // A free order skips payment. It opens the success page with request code 1002, isFree
        // true, and the new orderCode.
        IntentForResult toSucceeded = next(doctors, SZPaySucceedActivity.class, 1002);
        assertTrue(toSucceeded.intent.getBooleanExtra("isFree", false));
        String orderCode = toSucceeded.intent.getStringExtra("orderCode");
        SZPaySucceedActivity succeeded = open(SZPaySucceedActivity.class, toSucceeded.intent);
        assertTrue(texts(succeeded.getWindow().getDecorView()).contains("提交成功"));
        succeeded.findViewById(R.id.next_button).performClick();

        // Results travel back up the chain from the success page to the list. The list then opens
        // the chat with a plain start, not for a result.
        handBack(succeeded, doctors, toSucceeded);
        handBack(doctors, profile, toDoctor);
        handBack(profile, content, toProfile);
        handBack(content, list, toContent);
        Intent toChat = shadowOf(list).getNextStartedActivity();
        assertEquals(SZAskDetailActivity.class.getName(), toChat.getComponent().getClassName());
        assertEquals(orderCode, toChat.getStringExtra("orderCode"));

        // The chat shows what the server stored: the question, its image and the service's note.
        SZAskDetailActivity chat = open(SZAskDetailActivity.class, toChat);
        ListView dialogue = chat.findViewById(R.id.content_listView);
        waitFor(() -> dialogue.getCount() == 3);
        assertEquals(List.of("体检发现甲状腺结节，需要复查吗？", "您的问题已提交给赵敏医生，请耐心等待回复"),
                SZAskDetailActivityTest.lines(dialogue));
        dialogue.setSelection(1);
        idle();
        assertTrue(dialogue.getChildAt(1 - dialogue.getFirstVisiblePosition()).findViewById(R.id.ask_imageView) != null);
    }

    @Test
    public void aPaidDoctorOpensTheCashierWhoseUnpaidAnswersLeaveTheOrderUnpaid() {
        signIn("U10001");
        // Reuses the profile extras but targets the doctor screen, adding the sex and birth a
        // profile would pass on.
        Intent intent = profileIntent("空腹血糖偏高怎么办？").setClass(RuntimeEnvironment.getApplication(), SZAskDoctorActivity.class)
                .putExtra("sex", "女").putExtra("birth", "1990-03-08");
        SZAskDoctorActivity doctors = open(SZAskDoctorActivity.class, intent);
        waitFor(() -> doctors.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
        doctors.findViewById(R.id.submit_button).performClick(); // the first doctor is checked at the start
        waitFor(() -> shadowOf(doctors).peekNextStartedActivityForResult() != null);
        Received ordered = BackendServer.shared().last(SZCommonServiceEnum.askOrdered.getUrl());
        // The first doctor is AD101, and the sex extra "女" is sent as "F".
        assertEquals(List.of("AD101", "F"), params(ordered, "doctorCode", "userGender"));

        // A priced doctor leads to the pay screen with request code 1001 and the order's code. The
        // screen shows price 29.00 and the order title.
        IntentForResult toPay = next(doctors, SZPayActivity.class, 1001);
        String orderCode = toPay.intent.getStringExtra("orderCode");
        SZPayActivity pay = open(SZPayActivity.class, toPay.intent);
        waitFor(() -> text(pay, R.id.price_textView).equals("29.00"));
        assertEquals("图文问诊-陈静", text(pay, R.id.order_textView));

        // WeChat, the first choice: its answer comes back through its entry screen, cancelled.
        pay.findViewById(R.id.sz_button).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals("WXPAY", BackendServer.shared().last(SZCommonServiceEnum.payOrder.getUrl()).param("payType"));
        Intent answer = shadowOf(pay).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(open(WXPayEntryActivity.class, answer).isFinishing());
        idle();
        assertNull(shadowOf(pay).getNextStartedActivity());

        // Alipay: cancelled as well, so no success page and no syncPay.
        pay.findViewById(R.id.bg2_view).performClick();
        pay.findViewById(R.id.sz_button).performClick();
        waitFor(() -> BackendServer.shared().last(SZCommonServiceEnum.payOrder.getUrl()).param("payType").equals("ALIPAY"));
        long until = System.currentTimeMillis() + 500; // the pay stand-in's answer comes from a thread
        waitFor(() -> System.currentTimeMillis() > until);
        // A cancelled answer starts no page, sends no syncPay, and leaves the cashier open.
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertNull(BackendServer.shared().last(SZCommonServiceEnum.syncPay.getUrl()));
        assertFalse(pay.isFinishing());

        // Reopening the unpaid order's chat shows a pending-payment status in place of the chat
        // bar.
        SZAskDetailActivity chat = open(SZAskDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SZAskDetailActivity.class).putExtra("orderCode", orderCode));
        waitFor(() -> text(chat, R.id.status_textView).equals("订单待支付，支付后医生才能看到您的问题"));
        assertEquals(View.GONE, chat.findViewById(R.id.chatbarLayout).getVisibility());
    }

    @Test
    public void theProfileWithoutSexOrBirthDateSaysWhatIsMissingAndGoesNoFurther() {
        signIn("U10001");
        SZAskProfileActivity profile = open(SZAskProfileActivity.class, profileIntent("头晕"));
        // Submitting with neither field chosen reports the sex first. After a sex is chosen, it
        // reports the birth date. Nothing is started in either case.
        profile.findViewById(R.id.submit_button).performClick();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        chooseSex(profile, 1);
        profile.findViewById(R.id.submit_button).performClick();
        assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void withoutASessionTheProfileGoesThroughLoginFirst() {
        // No signIn, so submitting starts the login screen for a result with request code 1002.
        SZAskProfileActivity profile = open(SZAskProfileActivity.class, profileIntent("头晕"));
        chooseSex(profile, 1);
        chooseBirth(profile, 1990, 2, 8);
        profile.findViewById(R.id.submit_button).performClick();
        IntentForResult login = next(profile, SZLoginActivity.class, 1002);

        signIn("U10001");
        // After signing in, the login result code makes the profile continue to the doctor screen,
        // passing the birth date formatted from (1990, 2, 8).
        shadowOf(profile).receiveResult(login.intent, SZLoginActivity.CODE.getLOGIN_RESULT_CODE(), null);
        Intent doctors = next(profile, SZAskDoctorActivity.class, 1001).intent;
        assertEquals("1990-03-08", doctors.getStringExtra("birth"));
    }
}
