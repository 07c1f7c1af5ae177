/*
 * Shows a bottom-anchored dialog that starts recording an AMR audio clip as soon as it appears,
 * then lets the user play the clip back with the same button. A Timer ticks once per second on a
 * background thread and posts message 1 (recording) or 2 (playback) to the handler. The handler
 * updates the elapsed-time label and the volume line, and stops recording or playback when its
 * limit is reached. The isRecordStatus and isPlayStatus flags together decide what a tap on the
 * audio button does, and recordTimer is shared by both modes. Callers must call builder() first,
 * then setAudioName and the button setters, and finally show().
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Message
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.carlos.voiceline.mylibrary.VoiceLineView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioPlayer
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioRecorder
import java.util.Timer
import java.util.TimerTask

/**
 * 弹出式话筒录音视图
 */
class SZAudioRecordView(private val context: Context) : View.OnClickListener {

    //中间framgent
    private lateinit var lLayout_bg: LinearLayout
    private lateinit var txt_title: TextView
    private lateinit var voiceLineView: VoiceLineView

    //录音
    private var amrAudioRecorder: AmrAudioRecorder? = null
    /**
     * Created on first playback and set back to null whenever playback stops, so the next play
     * opens a fresh player on the same file.
     */
    private var amrAudioPlayer: AmrAudioPlayer? = null

    /**
     * One timer serves both recording and playback ticks; each start cancels the previous one, so
     * only one task fires at a time.
     */
    private var recordTimer: Timer? = null
    //录音播放时间
    private val recordDuration = 60 * 1
    /**
     * Passed to both the recorder and the player, so playback reads the file that was just
     * recorded.
     */
    private var audioName: String? = null
    /**
     * Seconds of recording, counted one per handler tick; builder() resets it and
     * getAudioDuration() reports it.
     */
    private var audioDuration: Int = 0
    /**
     * Handler() binds to the looper of the thread that constructs this object, so timer ticks
     * reach the views on that thread.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    audioDuration++
                    val ss = if (audioDuration % 60 < 10) "0" + audioDuration % 60 else audioDuration % 60
                    val minutes = audioDuration / 60
                    txt_title.text = "$minutes:$ss"
                    // Rough decibel value from peak amplitude: 1000 gives ratio 10 and 20 dB,
                    // while a ratio at or below 1 stays at 0 so log10 never yields a negative
                    // volume.
                    val ratio = amrAudioRecorder!!.maxAmplitude.toDouble() / 100
                    var db = 0.0// 分贝
                    if (ratio > 1)
                        db = 20 * Math.log10(ratio)
                    voiceLineView.setVolume(db.toInt())

                    // With recordDuration at 60, this limit is reached after 60 * 60 = 3600 ticks.
                    if (audioDuration == recordDuration * 60) {
                        if (recordTimer != null) {
                            recordTimer!!.cancel()
                            recordTimer = null
                        }
                        if (amrAudioRecorder != null) {
                            amrAudioRecorder!!.stop()
                            voiceLineView.setVolume(0)
                        }
                        // Stopped as a tap stops it: the next tap plays the recording.
                        btn_audio.setBackgroundResource(R.mipmap.btn_play)
                        isRecordStatus = false
                        btn_neg.visibility = View.VISIBLE
                        btn_pos.visibility = View.VISIBLE
                    }
                }
                2 -> {
                    if (amrAudioPlayer == null)
                        return
                    val ss = amrAudioPlayer!!.currentTime % 60
                    val minutes = amrAudioPlayer!!.currentTime / 60
                    // Same m:ss format as recording, but taken from the player's own current time
                    // instead of a tick count.
                    txt_title.text = "$minutes:${if (ss < 10) "0$ss" else ss}"

                    val ratio = amrAudioPlayer!!.maxAmplitude.toDouble() / 100
                    var db = 0.0// 分贝

                    if (ratio > 1)
                        db = 20 * Math.log10(ratio)

                    voiceLineView.setVolume(db.toInt())
                    //播放完毕，停止
                    if (amrAudioPlayer!!.currentTime == amrAudioPlayer!!.duration) {
                        // Reached when the player's current time equals its duration; the timer
                        // and player are released and the button returns to play mode.
                        if (recordTimer != null) {
                            recordTimer!!.cancel()
                            recordTimer = null
                        }
                        if (amrAudioPlayer != null) {
                            amrAudioPlayer!!.stop()
                            amrAudioPlayer = null
                            voiceLineView.setVolume(0)
                        }
                        btn_audio.setBackgroundResource(R.mipmap.btn_play)
                        isPlayStatus = false
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    private lateinit var btn_audio: ImageButton
    private lateinit var btn_neg: Button
    private lateinit var btn_pos: Button
    /**
     * Together with isPlayStatus this forms the tap state: record alone means recording, neither
     * means stopped with a clip ready, play alone means playing back.
     */
    private var isRecordStatus: Boolean = false
    private var isPlayStatus: Boolean = false

    private lateinit var dialog: Dialog
    /**
     * Read in init so builder() can size the dialog to the screen width.
     */
    private val display: Display

    init {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
    }

    /**
     * Must run before the button setters and show(), since they use the lateinit views and dialog
     * assigned here; it also sets record mode so that the first tap stops recording.
     */
    fun builder(): SZAudioRecordView {
        // 获取Dialog布局
        val view = LayoutInflater.from(context).inflate(R.layout.view_audiorecord, null)

        // 定义Dialog布局和参数
        val dialog = Dialog(context, R.style.AlertDialogStyle)
        // Not cancelable, so back press and outside touches do not close it; only the negative
        // button or dismiss() does.
        dialog.setCancelable(false)
        dialog.setContentView(view)

        // 获取自定义Dialog布局中的控件
        val point = Point()
        display.getSize(point)
        // 设置Dialog宽度为屏幕间距
        view.minimumWidth = point.x

        lLayout_bg = view.findViewById(R.id.lLayout_bg)
        txt_title = view.findViewById(R.id.txt_title)

        voiceLineView = view.findViewById(R.id.voiceLine)
        voiceLineView.setVolume(0)

        btn_audio = view.findViewById(R.id.audio_imageButton)
        btn_neg = view.findViewById(R.id.btn_neg)
        btn_neg.visibility = View.GONE
        btn_pos = view.findViewById(R.id.btn_pos)
        btn_pos.visibility = View.GONE

        this.dialog = dialog
        val window = this.dialog.window
        // Anchored bottom-left with zero offset; with the content's minimum width set to the
        // screen width, it spans the bottom edge.
        window!!.setGravity(Gravity.BOTTOM or Gravity.LEFT)
        val lp = window.attributes
        lp.x = 0
        lp.y = 0
        window.attributes = lp

        amrAudioRecorder = AmrAudioRecorder()
        this.isRecordStatus = true
        this.isPlayStatus = false
        audioDuration = 0
        return this
    }

    /**
     * Called by show(): recording starts as the dialog appears, and the action buttons stay
     * invisible but keep their space until the first tap.
     */
    private fun setLayout() {
        // 开始录音
        startAudioRecord()
        btn_audio.setOnClickListener(this@SZAudioRecordView)

        btn_neg.visibility = View.INVISIBLE
        btn_pos.visibility = View.INVISIBLE
    }

    // 开始录音
    private fun startAudioRecord() {
        // Uses audioName, so setAudioName must be called before show().
        amrAudioRecorder!!.start(audioName)
        if (recordTimer != null) {
            recordTimer!!.cancel()
            recordTimer = null
        }
        recordTimer = Timer(true)
        // The first tick comes after one second, so the label reads 0:01 once the first second has
        // passed.
        recordTimer!!.schedule(RecordTask(), 1000, 1000)// 1秒后，每隔1秒
    }

    private fun startAudioPlay() {
        if (amrAudioPlayer == null)
            amrAudioPlayer = AmrAudioPlayer(audioName)
        amrAudioPlayer!!.start()
        if (recordTimer != null) {
            recordTimer!!.cancel()
            recordTimer = null
        }
        recordTimer = Timer(true)
        recordTimer!!.schedule(PlayTask(), 1000, 1000)// 1秒后，每隔1秒
    }

    fun setAudioName(name: String): SZAudioRecordView {
        // An empty name is replaced by a fixed default, so an empty string never reaches the
        // recorder or player.
        if ("" == name) {
            audioName = "06061153"
        } else {
            audioName = name
        }
        return this
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener): SZAudioRecordView {
        if ("" == text) {
            btn_neg.text = "取消"
        } else {
            btn_neg.text = text
        }
        // Runs the caller's listener, closes the dialog, then cancels the tick timer and releases
        // the player.
        btn_neg.setOnClickListener { v ->
            listener.onClick(v)
            this@SZAudioRecordView.dialog.dismiss()

            if (recordTimer != null) {
                recordTimer!!.cancel()
                recordTimer = null
            }
            if (amrAudioPlayer != null) {
                amrAudioPlayer!!.stop()
                amrAudioPlayer = null
                voiceLineView.setVolume(0)
            }
        }
        return this
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener): SZAudioRecordView {
        if ("" == text) {
            btn_pos.text = "提交"
        } else {
            btn_pos.text = text
        }
        // Unlike the negative button, this leaves the dialog open; after the caller's listener
        // runs, it only stops ticks and playback.
        btn_pos.setOnClickListener { v ->
            listener.onClick(v)

            if (recordTimer != null) {
                recordTimer!!.cancel()
                recordTimer = null
            }
            if (amrAudioPlayer != null) {
                amrAudioPlayer!!.stop()
                amrAudioPlayer = null
                voiceLineView.setVolume(0)
            }
        }

        return this
    }

    fun show() {
        setLayout()
        dialog.show()
    }

    fun dismiss() {
        this@SZAudioRecordView.dialog.dismiss()
    }

    /**
     * Dispatch follows the flag pair; after any branch, both action buttons become visible.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.audio_imageButton//录音或播放
            -> {
                if (isRecordStatus && !isPlayStatus) {
                    if (amrAudioRecorder != null) {
                        amrAudioRecorder!!.stop()
                        recordTimer!!.cancel()
                        voiceLineView.setVolume(0)
                    }

                    btn_audio.setBackgroundResource(R.mipmap.btn_play)
                    isRecordStatus = false
                } else if (!isRecordStatus && !isPlayStatus) {
                    //开始播放
                    if (amrAudioPlayer == null)
                        amrAudioPlayer = AmrAudioPlayer(audioName)
                    startAudioPlay()
                    btn_audio.setBackgroundResource(R.mipmap.btn_stop)
                    isPlayStatus = true
                } else if (!isRecordStatus && isPlayStatus) {
                    //停止播放
                    if (amrAudioPlayer != null) {
                        amrAudioPlayer!!.stop()
                        amrAudioPlayer = null
                        recordTimer!!.cancel()
                        voiceLineView.setVolume(0)

                    }
                    btn_audio.setBackgroundResource(R.mipmap.btn_play)
                    isPlayStatus = false
                }

                btn_neg.visibility = View.VISIBLE
                btn_pos.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reports recorded seconds from the tick count, not the player's duration.
     */
    fun getAudioDuration(): Int {
        return audioDuration
    }

    /**
     * Runs on the Timer's background thread, so it only posts what=1 and leaves view updates to
     * the handler.
     */
    inner class RecordTask : TimerTask() {
        override fun run() {
            val message = Message()
            message.what = 1//message是区别不同消息用的
            handler.sendMessage(message)
        }
    }

    /**
     * Same as RecordTask but posts what=2, driving the playback branch of the handler.
     */
    inner class PlayTask : TimerTask() {
        override fun run() {
            val message = Message()
            message.what = 2//message是区别不同消息用的
            handler.sendMessage(message)

        }
    }

}
