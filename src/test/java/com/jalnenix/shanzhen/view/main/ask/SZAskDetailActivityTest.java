/*
 * Tests the consultation chat screen with the backend test server. openChat() signs in, starts the
 * chat with an orderCode extra, and waits until the dialogue list has the expected row count.
 * lines() then reads the dialogue by scrolling each row into view. Replies are checked through the
 * last askReply request received, including its uploaded image files. The audio tests register
 * durations for the two audio sources with ShadowMediaPlayer before opening the chat, and collect
 * every player created from then on. tearDown() destroys the controller after each test. A test
 * that destroys it itself sets the field to null.
 */
package com.jalnenix.shanzhen.view.main.ask;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The consultation chat: the dialogue from askDetail, replies through askReply, the doctor's audio. */
@RunWith(BackendRunner.class)
public class SZAskDetailActivityTest {

    /**
     * Image bytes, also used by the new-consultation test, that are written to files and compared
     * byte for byte with uploaded files.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4Y2wMRwzEcQD7ExMhLF3NIwAAAABJRU5ErkJggg==");

    private ActivityController<SZAskDetailActivity> controller;
    private SZAskDetailActivity chat;
    private ListView dialogue;

    /** Ends the chat's polling timer. */
    @After
    public void tearDown() {
        // controller is null when no chat was opened or the test already destroyed it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * lines is the expected row count, counting picture rows, and the wait ends only once
     * askDetail's answer is shown. The idle then lays the rows out.
     */
    private void openChat(String user, String orderCode, int lines) {
        signIn(user);
        controller = Robolectric.buildActivity(SZAskDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SZAskDetailActivity.class).putExtra("orderCode", orderCode)).setup();
        chat = controller.get();
        dialogue = chat.findViewById(R.id.content_listView);
        waitFor(() -> dialogue.getCount() == lines);
        idle();
    }

    private Received lastReply() {
        return BackendServer.shared().last(SZCommonServiceEnum.askReply.getUrl());
    }

    /** What the dialogue says, row by row as the list scrolls through it (the rows' times left out). */
    static List<String> lines(ListView dialogue) {
        // Scrolling is needed because only visible rows exist as children. Row i is child i minus
        // the first visible position; with the first visible row at 3, row 5 is child 2. Texts
        // that match a full yyyy-MM-dd HH:mm:ss stamp are dropped, so the result holds only
        // message and duration texts.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < dialogue.getCount(); i++) {
            dialogue.setSelection(i);
            idle();
            for (String text : texts(dialogue.getChildAt(i - dialogue.getFirstVisiblePosition()))) {
                if (!text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
                    out.add(text);
                }
            }
        }
        return out;
    }

    @Test
    public void theChatShowsTheDialogueAndSendsATextReply() {
        openChat("U10001", "AO20240001", 5);
        // Five rows yield four texts here. The last text, "0:12", is the doctor's audio duration.
        assertEquals(List.of("体检报告显示血压偏高，需要吃药吗？", "您的问题已提交给陈静医生，请耐心等待回复",
                "您好，单次测量偏高不能确诊高血压，建议连续一周早晚测量并记录。", "0:12"), lines(dialogue));
        dialogue.setSelection(1); // the picture is a row of its own
        idle();
        assertTrue(dialogue.getChildAt(1 - dialogue.getFirstVisiblePosition()).findViewById(R.id.ask_imageView) != null);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatbarLayout).getVisibility());

        EditText input = chat.findViewById(R.id.et_sendmessage);
        // Sending clears the input, posts questionContent to askReply, and appends the reply as a
        // sixth row, which becomes the last text.
        input.setText("需要做动态血压监测吗？");
        chat.findViewById(R.id.btn_chatbar_send).performClick();
        waitFor(() -> dialogue.getCount() == 6);
        assertEquals("需要做动态血压监测吗？", lastReply().param("questionContent"));
        assertEquals("", input.getText().toString());
        List<String> lines = lines(dialogue);
        assertEquals("需要做动态血压监测吗？", lines.get(lines.size() - 1));
    }

    @Test
    public void aPhotoFromTheCameraAfterThePermissionsAndAPictureFromTheGalleryGoAsReplies() throws Exception {
        openChat("U10001", "AO20240001", 5);
        // Sheet item 0 is the camera. It first shows an explanation dialog, and only its positive
        // button requests the permissions.
        chat.findViewById(R.id.btn_chatbar_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(texts(why.getWindow().getDecorView()).contains("问诊服务需要您打开相机权限进行拍照～"));
        why.findViewById(R.id.alert_positive_textView).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks pass, which is why the
        // gallery opens directly further down.
        shadowOf(chat.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // all PackageManager.PERMISSION_GRANTED
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT Uri. Its path, with a leading "/external/"
        // removed, is resolved under external storage, and the PNG bytes are placed there before
        // the result is delivered.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external/", ""));
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), PNG);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> dialogue.getCount() == 6);
        // A photo reply sends an empty questionContent, with the photo as the first imageFiles
        // part.
        assertEquals("", lastReply().param("questionContent"));
        assertArrayEquals(PNG, lastReply().files("imageFiles").get(0).bytes);

        // The permissions are granted now, so the gallery opens at once.
        chat.findViewById(R.id.btn_chatbar_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        byte[] picture = {1, 2, 3, 4, 5};
        File picked = new File(chat.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), picture);
        // The gallery result carries a file Uri. Its five bytes must arrive unchanged as the
        // seventh row's upload.
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> dialogue.getCount() == 7);
        assertArrayEquals(picture, lastReply().files("imageFiles").get(0).bytes);
    }

    /**
     * Data source of the second, 20-second audio reply; it is used to check which audio a player
     * loaded.
     */
    private static final String LAST_AUDIO = "https://att.app.example/static/ask/AO20240101_10.amr";

    /** Opens the chat with the doctor's two audio replies (8 s and 20 s); returns the players made from then on. */
    private List<MediaPlayer> openAudioChat() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer constructed after this point, so players.size() counts the
        // players the chat created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(8000, 0) gives that source an 8000 ms duration with no preparation delay, and
        // the next line gives the last audio 20000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://att.app.example/static/ask/AO20240101_3.amr"),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LAST_AUDIO), new ShadowMediaPlayer.MediaInfo(20000, 0));
        openChat("U10002", "AO20240101", 10);
        return players;
    }

    @Test
    public void theDoctorsAudioPlaysPausesAndResumesAndAReusedRowPlaysItsOwnAudio() {
        List<MediaPlayer> players = openAudioChat();

        // Position 2 holds the first audio, showing its 8-second duration as "0:08".
        View firstRow = dialogue.getChildAt(2 - dialogue.getFirstVisiblePosition());
        assertTrue(texts(firstRow).contains("0:08"));
        // Scrolling 40 pixels at a time pushes row 2 off screen, so the list recycles that view
        // for position 9. The click then checks that a reused row plays the audio bound to its
        // current position.
        while (dialogue.getLastVisiblePosition() < 9) { // scrolls the first audio away, down to the last
            dialogue.scrollListBy(40);
            idle();
        }
        dialogue.setSelection(9); // the list stays there (the test's window is not in touch mode)
        idle();
        View lastRow = dialogue.getChildAt(9 - dialogue.getFirstVisiblePosition());
        assertSame(firstRow, lastRow); // the list reused the row
        assertTrue(texts(lastRow).contains("0:20"));

        View button = lastRow.findViewById(R.id.audio_imageButton);
        button.performClick();
        idle();
        // The first player created loaded the last audio, not the first, even though the row view
        // first showed the first audio.
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(LAST_AUDIO), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // After 3 s of play, pausing freezes the position, which stays the same through 2 more
        // seconds.
        advance(3000);
        button.performClick(); // pause
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        int at = player.getCurrentPosition();
        advance(2000);
        assertEquals(at, player.getCurrentPosition());

        button.performClick(); // play again: the same player goes on from where it stopped
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Resuming reuses the paused player instead of creating a second one.
        assertEquals(1, players.size());
        advance(2000);
        // The 100 ms delta absorbs timing steps in the shadow player.
        assertEquals(at + 2000, player.getCurrentPosition(), 100);
        TextView time = lastRow.findViewById(R.id.audio_textView);
        // The row's time label is expected to reach "0:06" after about five seconds of play in
        // total.
        waitFor(() -> time.getText().toString().equals("0:06"));
        button.performClick();
    }

    private static int icon(View row) {
        // Returns the resource id the button's drawable was created from, which tells the play
        // icon from the pause icon.
        return shadowOf(((ImageButton) row.findViewById(R.id.audio_imageButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void twoAudioRowsShownTogetherEachPlayTheirOwnAudioAndLeavingTheChatStopsIt() {
        List<MediaPlayer> players = openAudioChat();
        assertEquals(9, dialogue.getLastVisiblePosition() - dialogue.getFirstVisiblePosition());
        View firstRow = dialogue.getChildAt(2);
        View lastRow = dialogue.getChildAt(9);

        // Only the tapped row switches to the pause icon, while the other audio row keeps the play
        // icon and its full "0:20" label.
        firstRow.findViewById(R.id.audio_imageButton).performClick();
        idle();
        assertEquals(R.mipmap.btn_playpause_white, icon(firstRow));
        assertEquals(R.mipmap.btn_playstart_white, icon(lastRow));
        advance(2000);
        TextView time = firstRow.findViewById(R.id.audio_textView);
        waitFor(() -> time.getText().toString().equals("0:03"));
        assertTrue(texts(lastRow).contains("0:20"));

        firstRow.findViewById(R.id.audio_imageButton).performClick(); // pause
        assertEquals(R.mipmap.btn_playstart_white, icon(firstRow));
        // Pausing one audio and tapping the other creates a second player for the last audio,
        // started from its beginning.
        lastRow.findViewById(R.id.audio_imageButton).performClick(); // the other audio, from its start
        idle();
        assertEquals(2, players.size());
        MediaPlayer player = players.get(1);
        assertEquals(DataSource.toDataSource(LAST_AUDIO), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(R.mipmap.btn_playpause_white, icon(lastRow));

        // Destroying the screen moves the playing player to END. The field is cleared so
        // tearDown() does not destroy the controller again.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aFinishedConsultationShowsItsRemarkInsteadOfTheChatBarAndStopsAsking() {
        // This finished order shows 3 rows. The status remark replaces the chat bar, and no
        // network timer is created for polling.
        openChat("U10001", "AO20240003", 3);
        assertEquals("本次问诊已结束", ((TextView) chat.findViewById(R.id.status_textView)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.status_textView).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chatbarLayout).getVisibility());
        assertNull(chat.getNetworkTimer());
    }
}
