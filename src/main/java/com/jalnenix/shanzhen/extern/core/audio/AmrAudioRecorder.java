package com.jalnenix.shanzhen.extern.core.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each start() records into a new temp file. pause() and stop() merge every temp file recorded so
 * far, in order, into the target file in the cache folder.
 */
public class AmrAudioRecorder {
    private static final String TAG = "AmrAudioRecorder";
    private List<String> fileNames = new ArrayList<>();
    private MediaRecorder recorder;
    private String targetFileName;
    private boolean isRecording = false;
    private AmrFileUtils fileUtils = new AmrFileUtils(0);

    /**
     * @param fileName 音频文件将合并到这个目标文件中
     */
    public void start(String fileName) {


        /* ② Initial：实例化MediaRecorder对象 */
        if (isRecording) {
            Log.e(TAG, "系统录音中！");
            return;
        }
        // Any earlier recorder is released before a new one is created, so only one holds the
        // microphone.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        recorder = new MediaRecorder();
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "what = " + what + " ; extra = " + extra);
                recorder.reset();
                isRecording = false;
                deleteFiles();
            }
        });

        /* ③ Initial：设置录音的声音来源 */
        targetFileName = fileName + ".amr";
        // MediaRecorder requires this order: audio source, then output format, then encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 录音机
        recorder.setAudioSamplingRate(44100);  // 音频采样samplingRate：Hz
        recorder.setAudioEncodingBitRate(128000);  //设置编码音频流的比特率
        recorder.setAudioChannels(2);  //设置录音的声道数，1单声道，2立体声道
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); //设置录音的输出格式，AMR_NB表示窄带
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); //设置音频编码
        // The name comes from the current time in ms. It is added to the list before prepare() and
        // taken out again if prepare() or start() throws.
        String fileTempName = System.currentTimeMillis() + ".amr";
        fileNames.add(fileTempName);
        recorder.setOutputFile(fileUtils.getFileDirectory() + File.separator + fileTempName);
        try {
            recorder.prepare();
            recorder.start();
            // Set only after start() succeeds.
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isRecording) fileNames.remove(fileTempName);

    }

    public void pause() {
        if (isRecording) {
            stopTake();
            recorder.reset();
            isRecording = false;
        } else {
            Log.e(TAG, "已经停止录音了,不需要重复停止！");
        }
        // Runs even when nothing was recording, so a repeated call merges the same list again.
        mergeFiles();
    }

    public void stop() {
        if (isRecording) {
            stopTake();
            recorder.reset();
            isRecording = false;
        } else {
            Log.e(TAG, "已经停止录音了,不需要重复停止！");
        }
        mergeFiles();
    }

    /**
     * Stops the recorder. stop() throws when no audio has arrived since start(); that take is
     * unusable, so it is dropped.
     */
    private void stopTake() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            new File(fileUtils.getFileDirectory(), fileNames.remove(fileNames.size() - 1)).delete();
        }
    }

    /**
     * @return 最大振幅
     */
    public int getMaxAmplitude() {
        if (recorder != null) {
            return recorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    /**
     * Runs off the calling thread. It reads fileNames and targetFileName when the thread runs, not
     * when it is started.
     */
    private void mergeFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                /* 合并临时音频文件到目标文件 */
                try {
                    // release() may already have set fileUtils to null.
                    if (fileUtils != null) {
                        fileUtils.mergeAudioFiles(fileNames, targetFileName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /* 删除 temp 文件夹中的临时录音文件 */
    public void deleteFiles() {
        // The names are taken out of the list at once, so a take started meanwhile keeps its file.
        final List<String> names = new ArrayList<>(fileNames);
        fileNames.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileUtils.deleteFiles(names);
            }
        }).start();
    }

    /**
     * Afterwards fileNames is null, so start() must not be called again.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            fileUtils = null;
            fileNames = null;
        }
    }
}
