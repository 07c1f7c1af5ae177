/*
 * Shows one question's details and its answer as rows of a list, and plays an audio answer in
 * place. SZWenDaAdapter decides the row count and row types from answerType and reportPreviewURL,
 * then getView inflates or reuses a cell and fills it from response, textAnswer, answerTime and
 * answerDuration. The audio cell's holder is kept in a field so that onClick, startAudioPlay and
 * the handler can update the row that is playing. While audio plays, a Timer posts a message once
 * a second, and the handler then refreshes the elapsed time and volume line on the handler's
 * thread until playback reaches the end.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.adapter

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.carlos.voiceline.mylibrary.VoiceLineView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioPlayer
import com.jalnenix.shanzhen.service.business.model.response.SZQuestionDetailResponse
import java.util.Timer
import java.util.TimerTask
import kotlin.math.log10

/**
 * Acts as both the list adapter and the click listener for the tag labels and the play button of
 * the cells it inflates, so every click lands in onClick and is told apart by view id.
 */
class SZWenDaAdapter(context: Context, adapterCallback: AdapterCallback?) : BaseAdapter(), View.OnClickListener {

    /**
     * Used only to get a LayoutInflater for the cell layouts.
     */
    private val context: Context
    /**
     * Passed to AmrAudioPlayer when a new player is created, so it has to be set before the play
     * button is first pressed.
     */
    var orderCode: String? = null

    /**
     * May be null, and then tag clicks do nothing.
     */
    private val adapterCallback: AdapterCallback?
    var response: SZQuestionDetailResponse? = null
    /**
     * Matters only while answerType is None: a non-null, non-empty value adds the report preview
     * row.
     */
    var reportPreviewURL: String? = null
    /**
     * Controls both getCount and getItemViewType, so the list needs to be refreshed after it
     * changes.
     */
    var answerType: AnswerType


    /**
     * None means nothing has been answered yet, and it is the only state where tags can still be
     * edited.
     */
    enum class AnswerType {
        None,
        Refuse, // 拒绝接诊
        Text, // 文字
        Audio, // 语音
    }

    /**
     * Receives the zero-based index of the tag label that was clicked.
     */
    interface AdapterCallback {
        fun showWenDaTagView(tagIndex : Int)
    }

    /**
     * answerType starts as None, so until a caller changes it the list shows the question plus, at
     * most, the report row.
     */
    init {
        this.answerType = AnswerType.None
        this.context = context
        this.adapterCallback = adapterCallback
    }

    /**
     * Text and Audio give the question and the answer row. Refuse gives the question only. None
     * gives one row unless reportPreviewURL holds text.
     */
    override fun getCount(): Int {
        when (this.answerType) {
            AnswerType.Text, AnswerType.Audio -> return 2
            AnswerType.Refuse -> return 1
            AnswerType.None -> {
                // For example, a null URL and a "" URL both return 1, while "x" skips both
                // branches and reaches the return of 2 below.
                reportPreviewURL?.let {
                    if (it.isEmpty()) {
                        return 1
                    }
                } ?: kotlin.run {
                    return 1
                }
            }
            else -> return 0
        }
        // Reached only from the None case when the URL is non-empty, giving the question row plus
        // the report preview row.
        return 2
    }

    override fun getItem(position: Int): String? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Must stay above the largest value getItemViewType returns (3), because ListView keeps one
     * recycling pool per type.
     */
    override fun getViewTypeCount(): Int {
        return 4
    }

    /**
     * Row 0 is always the question cell (type 0). Row 1 is the report preview (1), the text answer
     * (2) or the audio answer (3), depending on answerType. With Refuse it falls back to 0.
     */
    override fun getItemViewType(position: Int): Int {
        when (position) {
            0 -> return 0
            1 -> when (this.answerType) {
                AnswerType.None -> return 1
                AnswerType.Text -> return 2
                AnswerType.Audio -> return 3
                else -> return 0
            }
            2 -> when (this.answerType) {
                AnswerType.Text -> return 2
                AnswerType.Audio -> return 3
                else -> return 0
            }
        }
        return 0
    }

    /**
     * Uses the view-holder pattern: a new cell is inflated and its holder stored in the view's
     * tag, while a recycled cell gets its holder back from the tag. The binding step then fills
     * whichever holder matches the type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        // Only the holder that matches the type is set; the audio holder goes into a field instead
        // so that playback code can reach it.
        var questionViewHolder: SZQuestionViewHolder? = null
        var previewReportViewHolder: SZPreviewReportViewHolder? = null
        var textAnswerViewHolder: SZTextAnswerViewHolder? = null

        // A recycled convertView always comes from the same type's pool, so the tag casts in the
        // else branch match the type.
        val type = getItemViewType(position)
        if (convertView == null) {
            when (type) {
                0 -> {
                    // Inflating without a parent means the layout's root layout parameters are not
                    // applied.
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.list_cell_question, null)
                    questionViewHolder = SZQuestionViewHolder()
                    questionViewHolder.nameTextView = convertView!!.findViewById<View>(R.id.name_textView) as TextView
                    questionViewHolder.abnormalTextView = convertView!!.findViewById<View>(R.id.abnormal_textView) as TextView
                    questionViewHolder.questionTextView = convertView!!.findViewById<View>(R.id.question_textView) as TextView
                    questionViewHolder.timeTextView = convertView!!.findViewById<View>(R.id.time_textView) as TextView
                    questionViewHolder.changeTagTextView = convertView!!.findViewById<View>(R.id.changeTag_textView) as TextView
                    // 标签1
                    questionViewHolder.tag1TextView = convertView!!.findViewById<View>(R.id.tag1_textView) as TextView
                    // The adapter listens to all three tag labels, and onClick maps each one to
                    // its index.
                    questionViewHolder.tag1TextView!!.setOnClickListener(this)
                    // Hidden until the binding step below chooses which labels to show from the
                    // tag count.
                    questionViewHolder.tag1TextView!!.visibility = View.INVISIBLE
                    // 标签2
                    questionViewHolder.tag2TextView = convertView!!.findViewById<View>(R.id.tag2_textView) as TextView
                    questionViewHolder.tag2TextView!!.setOnClickListener(this)
                    questionViewHolder.tag2TextView!!.visibility = View.INVISIBLE
                    // 标签3
                    questionViewHolder.tag3TextView = convertView!!.findViewById<View>(R.id.tag3_textView) as TextView
                    questionViewHolder.tag3TextView!!.setOnClickListener(this)
                    questionViewHolder.tag3TextView!!.visibility = View.INVISIBLE
                    convertView!!.tag = questionViewHolder
                }
                1 -> {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.list_cell_keyvalue, null)
                    previewReportViewHolder = SZPreviewReportViewHolder()
                    previewReportViewHolder.reportTextView = convertView!!.findViewById<View>(R.id.key_textView) as TextView
                    convertView!!.tag = previewReportViewHolder
                }
                2 -> {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.list_cell_textanswer, null)
                    textAnswerViewHolder = SZTextAnswerViewHolder()
                    textAnswerViewHolder.answerTextView = convertView!!.findViewById<View>(R.id.answer_textView) as TextView
                    textAnswerViewHolder.timeTextView = convertView!!.findViewById<View>(R.id.time_textView) as TextView
                    convertView!!.tag = textAnswerViewHolder
                }
                3 -> {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.list_cell_audioanswer, null)
                    // Written to the shared field, so with more than one audio cell the field
                    // refers to the most recently created or bound one.
                    audioAnswerViewHolder = SZAudioAnswerViewHolder()
                    audioAnswerViewHolder!!.audioImageButton = convertView!!.findViewById<View>(R.id.audio_imageButton) as ImageButton
                    audioAnswerViewHolder!!.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
                    audioAnswerViewHolder!!.audioImageButton!!.setOnClickListener(this)
                    audioAnswerViewHolder!!.voiceLineView = convertView!!.findViewById<View>(R.id.voiceLine) as VoiceLineView
                    audioAnswerViewHolder!!.audioTimeTextView = convertView!!.findViewById<View>(R.id.audio_textView) as TextView
                    audioAnswerViewHolder!!.answerTimeTextView = convertView!!.findViewById<View>(R.id.time_textView) as TextView
                    convertView!!.tag = audioAnswerViewHolder
                }
            }
        } else {
            // Reused cell: only the holder is fetched here, and every value is set again in the
            // binding step.
            when (type) {
                0 -> {
                    questionViewHolder = convertView.tag as SZQuestionViewHolder
                }
                1 -> {
                    previewReportViewHolder = convertView.tag as SZPreviewReportViewHolder
                }
                2 -> {
                    textAnswerViewHolder = convertView.tag as SZTextAnswerViewHolder
                }
                3 -> {
                    audioAnswerViewHolder = convertView.tag as SZAudioAnswerViewHolder
                }
            }
        }
        // Binding runs for both new and reused cells. Type 1 always shows fixed text, and types 2
        // and 3 read the adapter's answer fields.
        when (type) {
            0 -> {
                questionViewHolder!!.let { qvh ->
                    qvh.questionTextView!!.let { qtv ->
                        response?.let { re ->
                            qtv.setText(re.questionDetailInfo.questionContent)
                        }
                    }
                    qvh.timeTextView!!.let { ttv ->
                        response?.let { re ->
                            ttv.setText(re.questionDetailInfo.createTime)
                        }
                    }
                    qvh.abnormalTextView!!.let { atv ->
                        response?.let { re ->
                            if (!re.questionDetailInfo.reportAbnormalItems.isEmpty()) {
                                // Builds one line per abnormal item from name, value and unit,
                                // with nothing between the value and the unit.
                                var abnormalItemsText: String = ""
                                for (i in 0 until re.questionDetailInfo.reportAbnormalItems.size) {
                                    val item: SZQuestionDetailResponse.ReportAbnormalItem = re.questionDetailInfo.reportAbnormalItems[i]
                                    abnormalItemsText += item.reportItemName + " " + item.reportCheckValue + item.reportItemUnit
                                    // Every item but the last is followed by a line break, e.g.
                                    // two items give "ALT 50U/L\nAST 45U/L".
                                    if (i < re.questionDetailInfo.reportAbnormalItems.size - 1) {
                                        abnormalItemsText += "\n"
                                    }
                                }
                                atv.setText(abnormalItemsText)
                            } else {
                                // With no abnormal items or no response, the whole text view is
                                // removed from the layout and not just left blank.
                                atv.visibility = View.GONE
                            }
                        } ?: kotlin.run {
                            atv.visibility = View.GONE
                        }
                    }
                    // Fills the tag labels in order and puts a "+" on the next free label so a tag
                    // can be added. With 2 tags no "+" is shown, and the tag3 label keeps whatever
                    // visibility it had.
                    response?.let { re ->
                        when (re.tagList.size) {
                            0 -> {
                                qvh.tag1TextView!!.let { tv1 ->
                                    tv1.visibility = View.VISIBLE
                                    tv1.setText("+")
                                }
                            }
                            1 -> {
                                qvh.tag1TextView!!.let { tv1 ->
                                    tv1.visibility = View.VISIBLE
                                    tv1.setText(re.tagList[0].tagName)
                                    qvh.tag2TextView!!.let { tv2 ->
                                        tv2.visibility = View.VISIBLE
                                        tv2.setText("+")
                                    }
                                }
                            }
                            2 -> {
                                qvh.tag1TextView!!.let { tv1 ->
                                    tv1.visibility = View.VISIBLE
                                    tv1.setText(re.tagList[0].tagName)
                                    qvh.tag2TextView!!.let { tv2 ->
                                        tv2.visibility = View.VISIBLE
                                        tv2.setText(re.tagList[1].tagName)
                                    }
                                }
                            }
                            3 -> {
                                qvh.tag1TextView!!.let { tv1 ->
                                    tv1.visibility = View.VISIBLE
                                    tv1.setText(re.tagList[0].tagName)
                                    qvh.tag2TextView!!.let { tv2 ->
                                        tv2.visibility = View.VISIBLE
                                        tv2.setText(re.tagList[1].tagName)
                                        qvh.tag3TextView!!.let { tv3 ->
                                            tv3.visibility = View.VISIBLE
                                            tv3.setText(re.tagList[2].tagName)
                                        }
                                    }
                                }
                            }
                        }
                        // Only an unanswered question (None) keeps the tags editable and shows a
                        // hint, with one text when tags exist and another when the list is empty.
                        when (answerType) {
                            AnswerType.None -> {
                                qvh.changeTagTextView!!.let { ctv ->
                                    ctv.visibility = View.VISIBLE
                                    if (response != null && !response!!.tagList.isEmpty()) {
                                        ctv.setText("点击标签即可修改")
                                    } else {
                                        ctv.setText("点击\"+\"添加标签")
                                    }
                                }
                            }
                            else -> {
                                // Once answered or refused, the hint is hidden and the labels stop
                                // taking clicks, so onClick never reports a tag index.
                                qvh.changeTagTextView!!.let { ctv ->
                                    ctv.visibility = View.INVISIBLE
                                }
                                qvh.tag1TextView!!.isClickable = false
                                qvh.tag2TextView!!.isClickable = false
                                qvh.tag3TextView!!.isClickable = false
                                // Redoes visibility by tag count so that a "+" set above is hidden
                                // again. For example, 1 tag shows tag1 and hides the "+" on tag2.
                                // With 3 tags none of the cases apply, and all three stay visible.
                                response!!.let { current ->
                                    when (current.tagList.size) {
                                        0 -> {
                                            qvh.tag1TextView!!.let { tv1 ->
                                                tv1.visibility = View.INVISIBLE
                                            }
                                            qvh.tag2TextView!!.let { tv2 ->
                                                tv2.visibility = View.INVISIBLE
                                            }
                                            qvh.tag3TextView!!.let { tv3 ->
                                                tv3.visibility = View.INVISIBLE
                                            }
                                        }
                                        1 -> {
                                            qvh.tag1TextView!!.let { tv1 ->
                                                tv1.visibility = View.VISIBLE
                                            }
                                            qvh.tag2TextView!!.let { tv2 ->
                                                tv2.visibility = View.INVISIBLE
                                            }
                                            qvh.tag3TextView!!.let { tv3 ->
                                                tv3.visibility = View.INVISIBLE
                                            }
                                        }
                                        2 -> {
                                            qvh.tag1TextView!!.let { tv1 ->
                                                tv1.visibility = View.VISIBLE
                                            }
                                            qvh.tag2TextView!!.let { tv2 ->
                                                tv2.visibility = View.VISIBLE
                                            }
                                            qvh.tag3TextView!!.let { tv3 ->
                                                tv3.visibility = View.INVISIBLE
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The report preview row shows only a fixed label.
            1 -> {
                previewReportViewHolder!!.let {
                    it.reportTextView!!.let {
                        it.setText("预览体检报告")
                    }
                }
            }
            // Both values are shown as they are, and a null sets empty text.
            2 -> {
                textAnswerViewHolder!!.let {
                    it.answerTextView!!.let {
                        it.setText(textAnswer)
                    }
                    it.timeTextView!!.let {
                        it.setText(answerTime)
                    }
                }
            }
            3 -> {
                // answerDuration is in seconds and is shown as m:ss, so 75 becomes "1:15" and 5
                // becomes "0:05".
                val minutes = answerDuration / 60
                val seconds = answerDuration % 60
                audioAnswerViewHolder!!.audioTimeTextView!!.text = minutes.toString() + ":" + if (seconds < 10) "0$seconds" else seconds.toString()
                audioAnswerViewHolder!!.answerTimeTextView!!.text = answerTime
            }
        }
        return convertView
    }

    /**
     * Tells the play button whether the next click should start or pause.
     */
    private var isPlayStatus: Boolean = false
    /**
     * Shared between getView, onClick and the handler, which all update this one audio cell.
     */
    private var audioAnswerViewHolder: SZAudioAnswerViewHolder? = null
    /**
     * Kept across pauses and only created when null, which means on the first play or after the
     * handler clears it at the end of playback.
     */
    private var amrAudioPlayer: AmrAudioPlayer? = null
    /**
     * Cancelled and nulled on pause and at the end, so at most one timer ticks at a time.
     */
    private var recordTimer: Timer? = null

    /**
     * Runs on the Timer's own thread, so it does not touch views and only posts message 1 to the
     * handler.
     */
    inner class PlayTask : TimerTask() {
        override fun run() {
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that creates the
     * adapter, and every view update from the timer runs there.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // The elapsed time uses the same m:ss format as the duration shown in getView.
                    val minutes = amrAudioPlayer!!.currentTime / 60
                    val seconds = amrAudioPlayer!!.currentTime % 60
                    audioAnswerViewHolder!!.audioTimeTextView!!.text = minutes.toString() + ":" + if (seconds < 10) "0$seconds" else seconds.toString()
                    // Scales the player's peak amplitude to a decibel-style volume, e.g. 10000 →
                    // 100 → 20·log10(100) = 40. At or below 100 the value is 0, which also avoids
                    // the log of 0 or of a negative number.
                    val top = amrAudioPlayer!!.maxAmplitude / 100.0
                    val value = if (top > 1) 20 * log10(top) else 0.0
                    audioAnswerViewHolder!!.voiceLineView!!.setVolume(value.toInt())
                    // Playback has ended when the position reaches the duration. The timer stops,
                    // and the player is stopped and dropped so the next press starts with a new
                    // player. The button shows the start icon again.
                    if (amrAudioPlayer!!.currentTime == amrAudioPlayer!!.duration) {
                        if (recordTimer != null) {
                            recordTimer!!.cancel()
                            recordTimer = null
                        }
                        if (amrAudioPlayer != null) {
                            amrAudioPlayer!!.stop()
                            amrAudioPlayer = null
                        }
                        audioAnswerViewHolder!!.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
                        isPlayStatus = false
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * A button click toggles between playing and paused using isPlayStatus, and tag clicks go to
     * the callback when one is set.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.audio_imageButton -> {
                if (!isPlayStatus) {
                    audioAnswerViewHolder!!.audioImageButton!!.setImageResource(R.mipmap.btn_playpause_white)
                    isPlayStatus = true
                    startAudioPlay()
                } else {
                    // Pausing keeps the player, so a later play reuses it through startAudioPlay,
                    // and cancelling the timer stops the time and volume updates.
                    amrAudioPlayer!!.pause()
                    if (recordTimer != null) {
                        recordTimer!!.cancel()
                        recordTimer = null
                    }
                    isPlayStatus = false
                }
            }
            R.id.tag1_textView -> {
                if (this.adapterCallback != null) {
                    // The tag index passed to the callback is zero-based, so tag1 is 0, tag2 is 1
                    // and tag3 is 2.
                    this.adapterCallback!!.showWenDaTagView(0)
                }
            }
            R.id.tag2_textView -> {
                if (this.adapterCallback != null) {
                    this.adapterCallback!!.showWenDaTagView(1)
                }
            }
            R.id.tag3_textView -> {
                if (this.adapterCallback != null) {
                    this.adapterCallback!!.showWenDaTagView(2)
                }
            }
        }
    }

    /**
     * Creates the player if needed, starts it, and then starts a fresh one-second timer that
     * drives the handler's updates.
     */
    private fun startAudioPlay() {
        if (amrAudioPlayer == null) {
            amrAudioPlayer = AmrAudioPlayer(orderCode)
        }
        amrAudioPlayer!!.start()
        isPlayStatus = true
        // Any earlier timer is cancelled first so that two timers never post updates together.
        if (recordTimer != null) {
            recordTimer!!.cancel()
            recordTimer = null
        }
        // A daemon timer does not keep the process alive. Delay 0 with period 1000 ms posts the
        // first update right away and then one per second.
        recordTimer = Timer(true)
        recordTimer!!.schedule(PlayTask(), 0, 1000)
    }

    /**
     * Read by getView: answerTime in both answer cells, answerDuration (in seconds) in the audio
     * cell and textAnswer in the text cell.
     */
    var answerTime: String? = null
    var answerDuration: Int = 0
    var textAnswer: String? = null


    /**
     * Holds the question cell's views so that reused cells skip findViewById, and the binding step
     * sets the tag labels' visibility each time.
     */
    internal class SZQuestionViewHolder {
        var nameTextView: TextView? = null
        var abnormalTextView: TextView? = null
        var questionTextView: TextView? = null
        var timeTextView: TextView? = null
        var tag1TextView: TextView? = null // 标签1
        var tag2TextView: TextView? = null // 标签2
        var changeTagTextView: TextView? = null // 修改标签
        var tag3TextView: TextView? = null // 标签3
    }

    /**
     * Holds the one label of the report preview row.
     */
    internal class SZPreviewReportViewHolder {
        var reportTextView: TextView? = null
    }

    /**
     * Holds the answer text and its time for the text answer row.
     */
    internal class SZTextAnswerViewHolder {
        var answerTextView: TextView? = null
        var timeTextView: TextView? = null
    }

    /**
     * Holds the audio row's views. The button toggles playback, and the time text and volume line
     * are refreshed by the handler while audio plays.
     */
    internal class SZAudioAnswerViewHolder {
        var audioImageButton: ImageButton? = null
        var voiceLineView: VoiceLineView? = null
        var audioTimeTextView: TextView? = null
        var answerTimeTextView: TextView? = null
    }
}
