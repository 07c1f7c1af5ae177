/*
 * Plays a local AMR recording from the ShanZhen/cache folder with a MediaPlayer that the
 * constructor prepares synchronously when the file is there. Every control and query method checks
 * mPlayer for null, so after stop() or release() they do nothing or return fixed fallback values.
 */
package com.jalnenix.shanzhen.extern.core.audio;

import android.media.MediaPlayer;
import android.util.Log;

public class AmrAudioPlayer {
    private static final String TAG = "AmrAudioPlayer";
    private MediaPlayer mPlayer;
    private AmrFileUtils fileUtils = new AmrFileUtils(1);
    private String targetFileName;
    public String netAudioURL;

    public AmrAudioPlayer(String fileName) {
        targetFileName = fileName;
        mPlayer = new MediaPlayer();
        try {
            // exists() adds ".amr" and returns the absolute path only for an existing file; for a
            // missing one it creates an empty file and returns null, which leaves the player
            // unprepared.
            String audioPath = fileUtils.exists(fileName);
            if (audioPath != null) {
                mPlayer.reset();
                mPlayer.setDataSource(audioPath);
                mPlayer.prepare();
            }
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    public void start() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            Log.i(TAG, "AmrAudioPlayer is playing……");
            return;
        }
        if (mPlayer != null) mPlayer.start();
    }

    public void pause() {
        if (mPlayer != null) mPlayer.pause();
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            fileUtils = null;
        }
    }

    /**
     * @return 返回总秒数
     */
    public int getDuration() {
        if (mPlayer != null) {
            // Milliseconds are cut to whole seconds by integer division, so 2999 ms gives 2.
            return mPlayer.getDuration() / 1000;
        } else {
            return 1;
        }
    }

    public int getCurrentTime() {
        if (mPlayer != null) {
            int time = mPlayer.getCurrentPosition();
            // Counts up by one: 2500 ms gives 2 + 1 = 3, and position 0 already gives 1.
            return (time / 1000) + 1;
        } else {
            return 1;
        }
    }

    public int getMaxAmplitude() {
        if (mPlayer != null){
            return 10000;
        } else {
            return 0;
        }
    }

}
