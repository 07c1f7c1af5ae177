/*
 * Streams audio from a URL with a MediaPlayer that the constructor prepares asynchronously. A
 * prepared flag, set from the OnPreparedListener, lets start() either play at once or swap in a
 * listener that starts playback when preparation finishes. stop() and release() drop the player,
 * after which every method does nothing or returns a fallback value.
 */
package com.jalnenix.shanzhen.extern.core.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class Mp3AudioPlayer {
    private static final String TAG = "mp3AudioPlayer";
    private MediaPlayer mPlayer = new MediaPlayer();
    public String netAudioURL;
    private boolean prepared;

    public Mp3AudioPlayer(String url) {
        try {
            // An empty URL skips setup, so prepared stays false; a null URL throws inside the try
            // and is only logged.
            if (!url.isEmpty()) {
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(url);
                // Marks the player prepared, so a start() after preparation has completed plays at
                // once.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                    }
                });
                mPlayer.prepareAsync();
            }
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    public void start() {
        // A prepared (paused) player resumes at once; otherwise playback begins when preparation
        // completes. A stopped player stays silent.
        if (mPlayer == null) return;
        if (prepared) {
            mPlayer.start();
            return;
        }
        // This listener replaces the one set in the constructor, so it also sets prepared, letting
        // a later pause() and start() resume directly.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mPlayer.start();
            }
        });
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
        }
    }

    /**
     * @return 返回总秒数
     */
    public int getDuration() {
        if (mPlayer != null) {
            return mPlayer.getDuration() / 1000;
        } else {
            return 1;
        }
    }

    public int getCurrentTime() {
        if (mPlayer != null) {
            int time = mPlayer.getCurrentPosition();
            // Counts up by one: 1500 ms gives 1 + 1 = 2.
            return (time / 1000) + 1;
        } else {
            return 1;
        }
    }

    public int getMaxAmplitude() {
        if (mPlayer != null) {
            return 10000;
        } else {
            return 0;
        }
    }

}
