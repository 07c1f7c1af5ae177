/*
 * Exercises the audio players, AmrAudioRecorder and the download in AmrFileUtils, without any
 * screen. DeviceRecorder replaces Robolectric's MediaRecorder shadow, so a start while another
 * recorder records, a stop outside recording and a stop with an empty output file all throw. The
 * helpers reach the recorder's private MediaRecorder by reflection and write bytes into its output
 * file as the spoken audio. The results are read back from the cached .amr files.
 */
package com.jalnenix.shanzhen.extern.core.audio;

import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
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

/** The audio players, the recorder and the recordings' download, on their own. */
@RunWith(BackendRunner.class)
@Config(shadows = AudioTest.DeviceRecorder.class)
public class AudioTest {

    /** A microphone as a device has it: held by one recorder at a time, and stop() fails outside recording or before any audio. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * The recorder that last started. It is static, so every MediaRecorder in a test shares
         * it.
         */
        private static DeviceRecorder holder;

        @Override
        @Implementation
        protected void start() {
            // Only another recorder that is still recording blocks a start; a holder that has
            // stopped does not.
            if (holder != null && holder != this && holder.getState() == STATE_RECORDING) {
                throw new IllegalStateException("start failed.");
            }
            super.start();
            // Set after super.start, so a start that throws never takes the microphone.
            holder = this;
        }

        @Override
        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop called in an invalid state");
            }
            // An empty output file stands for a take in which no audio has arrived yet.
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    private static File cached(String name) {
        // The path of a cached recording as the tests expect it, e.g. <external
        // storage>/ShanZhen/cache/EX9001.amr for "EX9001".
        return new File(Environment.getExternalStorageDirectory(), "ShanZhen/cache/" + name + ".amr");
    }

    private static byte[] read(File file) {
        try {
            // A missing or unreadable file reads as empty, so waitFor keeps polling instead of
            // failing.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static MediaRecorder media(AmrAudioRecorder recorder) throws Exception {
        // The private field that holds the MediaRecorder of the current take, read again after
        // each start.
        Field field = AmrAudioRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(recorder);
    }

    /** What the microphone records into the file the running MediaRecorder was given. */
    private static void speak(AmrAudioRecorder recorder, byte[] sound) throws Exception {
        DeviceRecorder mic = Shadow.extract(media(recorder));
        Files.write(new File(mic.getOutputPath()).toPath(), sound);
    }

    @Test
    public void aPlayerPlaysWhenStartedAfterItsPreparationAndAStoppedPlayerAnswersLaterCalls() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player made from now on is kept for inspection and set to EMULATE invalid-state
        // behaviour.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        String url = "https://att.app.example/static/ask/AO20240101_3.amr";
        // 8000 ms of media with a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Mp3AudioPlayer mp3 = new Mp3AudioPlayer(url);
        idle(); // prepared before anyone asks to play
        mp3.start();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        mp3.stop();
        mp3.pause();
        // Once stopped, the player answers 1 for both duration and position, not the 8000 ms it
        // was given.
        assertEquals(1, mp3.getDuration());
        assertEquals(1, mp3.getCurrentTime());

        File file = cached("EX9001");
        file.getParentFile().mkdirs();
        // A six-byte file that holds only the AMR header, put where AmrAudioPlayer looks for
        // "EX9001".
        Files.write(file.toPath(), "#!AMR\n".getBytes());
        // Registered under the absolute path, the data source the player is expected to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AmrAudioPlayer amr = new AmrAudioPlayer("EX9001");
        // Start, stop, start and pause must each be answered without throwing.
        amr.start();
        amr.stop();
        amr.start();
        amr.pause();
        assertEquals(1, amr.getDuration());
    }

    @Test
    public void aTakeWithNoAudioAFailedStartOrARecorderErrorEndsCleanlyAndTheNextTakeStillMerges() throws Exception {
        AmrAudioRecorder recorder = new AmrAudioRecorder();
        recorder.start("EX9002");
        recorder.stop(); // before any audio has arrived

        AmrAudioRecorder other = new AmrAudioRecorder();
        other.start("EX9003");
        // Seven bytes, so the other recorder's stop below passes DeviceRecorder's empty-file
        // check.
        speak(other, "#!AMR\n0".getBytes());
        recorder.start("EX9002"); // fails: the other recorder holds the microphone
        other.stop();

        // With the other take stopped, the microphone is free and this start succeeds.
        recorder.start("EX9002");
        byte[] sound = "#!AMR\n123".getBytes();
        speak(recorder, sound);
        recorder.pause();
        // Pausing writes the take to the cache file, and the wait ends once the file holds exactly
        // the nine spoken bytes.
        waitFor(() -> Arrays.equals(sound, read(cached("EX9002"))));

        recorder.start("EX9002");
        MediaRecorder failed = media(recorder);
        // Fires the recorder's error listener with an unknown error, as a device would.
        shadowOf(failed).getErrorListener().onError(failed, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        recorder.start("EX9002"); // the next take starts at once
        assertNotSame(failed, media(recorder));
        speak(recorder, sound);
        recorder.stop();
    }

    @Test
    public void aFailedDownloadLeavesNoFileSoTheNextCallDownloadsAgain() {
        String url = "https://apiapp.healthapp.example/static/report/SO0004.amr";
        // The server answers this URL with a 404 until it is reset.
        BackendServer.shared().fail(url, "404", "not found");
        File file = cached("EX9004");
        new AmrFileUtils(1).downloadAmrAudioFile(url, "EX9004");
        // Waits until the request was made and no partial file is left.
        waitFor(() -> BackendServer.shared().last(url) != null && !file.exists());

        BackendServer.shared().reset();
        new AmrFileUtils(1).downloadAmrAudioFile(url, "EX9004");
        // 6 header bytes plus 44 s at 50 frames a second and 32 bytes a frame: 70406 bytes.
        waitFor(() -> file.length() == 6 + 44 * 50 * 32); // the server's 44 s recording
    }
}
