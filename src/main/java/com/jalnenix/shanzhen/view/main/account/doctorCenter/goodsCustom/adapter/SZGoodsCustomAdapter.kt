/*
 * Builds the rows of a list that shows one user question, the recommended add-on items for it, and
 * the doctor's reply or prompt, and plays back a recorded voice reply. The row count and the view
 * type for each position come from answerType, the response data and a few flags. getView inflates
 * one of six layouts per type and fills it through a holder stored in the row's tag. Voice
 * playback runs as a loop: a click starts the player and a one-second Timer. Each timer tick posts
 * a message to the handler, which updates the elapsed time and the waveform on the shared audio
 * row, and tears everything down when playback reaches the duration.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter

import android.content.Context
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import com.carlos.voiceline.mylibrary.VoiceLineView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioPlayer
import com.jalnenix.shanzhen.service.business.model.response.SZQuestionDetailResponse
import java.util.Timer
import java.util.TimerTask

/**
 * Callers set the public fields and then ask the list to redraw; the adapter itself never calls
 * notifyDataSetChanged. The class also listens for clicks on the two interactive controls it
 * creates: the add button and the audio play button.
 */
class SZGoodsCustomAdapter : BaseAdapter, View.OnClickListener {
    /**
     * The context is used to inflate layouts and to resolve colors and dimensions.
     */
    private val context: Context
    /**
     * Nullable; when it is null, taps on the add button do nothing.
     */
    private val adapterCallback: SZGoodsCustomAdapter.AdapterCallback?
    var answerType = SZGoodsCustomAdapter.AnswerType.None
    /**
     * The question detail supplies questionDetailInfo, tagList and recommendList. While it is
     * null, getCount falls back to its short row counts.
     */
    var response: SZQuestionDetailResponse? = null
    /**
     * When true, the question text wraps to its full height. When false, it is clipped to a fixed
     * 230 px height.
     */
    var isOpenQuestion: Boolean = false
    /**
     * When true, adds the continue-adding button row in None mode. It also picks the first of the
     * two tip texts.
     */
    var isHasAdditiveItem: Boolean = false
    /**
     * Only compared with 0. A value of 0 selects the same tip text as isHasAdditiveItem being
     * true.
     */
    var isNeedAdditiveItem = 1
    /**
     * Shown, together with answerTime, only in the type 2 text-answer row.
     */
    var textAnswer: String? = null
    var answerTime: String? = null
    /**
     * Formatted as m:ss by dividing by 60, so it is read as whole seconds. For example, 125 shows
     * "2:05".
     */
    var answerDuration: Int = 0
    /**
     * Passed to AmrAudioPlayer as its only constructor argument when playback first starts.
     */
    var orderCode: String? = null

    /**
     * Holds the most recently inflated or rebound audio-answer row. The handler and onClick update
     * whatever this points to, not a row chosen by position.
     */
    private var audioAnswerViewHolder: SZGoodsCustomAdapter.SZAudioAnswerViewHolder? = null
    /**
     * Created lazily in startAudioPlay. It survives a pause and is set back to null only when the
     * handler sees playback finish.
     */
    private var amrAudioPlayer: AmrAudioPlayer? = null
    /**
     * Tracks whether the play button means "pause" (true) or "play" (false) on its next tap.
     */
    private var isPlayStatus: Boolean = false
    /**
     * The one-second tick source; at most one timer is kept, and any old one is cancelled before a
     * new one is made.
     */
    private var recordTimer: Timer? = null

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds the adapter. PlayTask runs on the Timer's own thread and sends its messages
     * here, so every view update happens on this thread.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // what == 1 is the only message PlayTask sends. Any other message falls through to the
            // superclass.
            if(msg.what == 1) {
                // Elapsed playback is split into m:ss the same way answerDuration is in getView.
                // For example, 67 gives 1:07; seconds below 10 get a leading zero.
                val minute = amrAudioPlayer!!.getCurrentTime() / 60
                val second = amrAudioPlayer!!.getCurrentTime() % 60
                audioAnswerViewHolder!!.audioTimeTextView!!.text = minute.toString() + ":" + (if (second < 10) "0$second" else second)

                // Converts the peak amplitude to decibels relative to 100. For example, a peak of
                // 1000 gives ratio 10, which gives 20*log10(10) = 20. A peak of 100 or less gives
                // ratio ≤ 1, which gives 0, so quiet input flattens the line.
                val ratio = amrAudioPlayer!!.getMaxAmplitude().toDouble() / 100
                var amplitude = if (ratio > 1) 20 * Math.log10(ratio) else 0.0
                audioAnswerViewHolder!!.voiceLineView!!.setVolume(amplitude.toInt())

                // Exact equality with the duration marks the end of playback. On that tick the
                // timer is cancelled and the player is stopped and dropped, so the next play
                // builds a fresh player.
                if(amrAudioPlayer!!.currentTime == amrAudioPlayer!!.getDuration()) {
                    if (recordTimer != null) {
                        recordTimer!!.cancel()
                        recordTimer = null
                    }
                    if (amrAudioPlayer != null) {
                        amrAudioPlayer!!.stop()
                        amrAudioPlayer = null
                    }
                    // Resetting the icon and isPlayStatus lets the next tap on the button start
                    // playback again.
                    audioAnswerViewHolder!!.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
                    isPlayStatus = false
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Only stores the context and the callback; the list data is supplied later through the public
     * fields.
     */
    constructor(context: Context, adapterCallback: SZGoodsCustomAdapter.AdapterCallback?) {
        this.context = context
        this.adapterCallback = adapterCallback
    }

    /**
     * The row layout per mode is: None is question, title, one row per item, tip, plus an optional
     * button. Text and Audio are question, title, items, answer. For example, 3 items give 6 rows
     * in None (7 with the button) and 6 in Text or Audio.
     */
    override fun getCount(): Int {
        when (answerType) {
            SZGoodsCustomAdapter.AnswerType.None -> {
                // With no response or no items, only two rows remain: the question and the tip.
                // getItemViewType turns position 1 into the full-size tip.
                if(response == null || response!!.recommendList.size == 0) {
                    return 2
                }
                var count = response!!.recommendList.size + 2 + 1 // 问题+加项标题+加项列表+文字提示
                if(isHasAdditiveItem) {
                    count += 1 // 继续添加按钮
                }
                return count
            }
            SZGoodsCustomAdapter.AnswerType.Text -> {
                // With no items, the two rows are the question and the answer row.
                if(response == null || response!!.recommendList.size == 0) {
                    return 2
                }
                return response!!.recommendList.size + 2 + 1// 问题+加项标题+加项列表+答复
            }
            SZGoodsCustomAdapter.AnswerType.Audio -> {
                if(response == null || response!!.recommendList.size == 0) {
                    return 2
                }
                return response!!.recommendList.size + 2 + 1// 问题+加项标题+加项列表+答复
            }
            // A refused question shows only the question row.
            SZGoodsCustomAdapter.AnswerType.Refuse -> {
                return 1
            }
            else -> return 0
        }
    }

    /**
     * Rows are not backed by item objects; getView reads the response fields directly by position,
     * so getItem and getItemId return placeholders.
     */
    override fun getItem(position: Int): String? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Must stay equal to the number of distinct types getItemViewType returns (0 to 5). ListView
     * relies on this to recycle views only between rows of the same type.
     */
    override fun getViewTypeCount(): Int {
        return 6
    }

    /**
     * Type codes: 0 question, 1 add-on item, 2 text answer, 3 audio answer, 4 continue-adding
     * button, 5 tip or section title. getView switches on these same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        when(answerType) {
            SZGoodsCustomAdapter.AnswerType.None -> {
                if(position == 0) {
                    return 0
                }
                // With an empty item list, every row after the question is the tip, type 5.
                if(response != null) {
                    if(response!!.recommendList.size == 0) {
                        return 5
                    }
                }
                if(position == 1) { // 加项标题
                    return 5// 提示
                } else if(position > 1 && position <= response!!.recommendList.size + 1) {
                    return 1 // 加项选项
                } else if(position == response!!.recommendList.size+1+1 && isHasAdditiveItem) {
                    return 4 // 继续添加按钮
                } else {
                    return 5 // 提示
                }
            }
            SZGoodsCustomAdapter.AnswerType.Text, SZGoodsCustomAdapter.AnswerType.Audio -> {
                if (position == 0) {
                    return 0
                }
                // With no items, the answer row directly follows the question at position 1.
                if(response != null) {
                    if(response!!.recommendList.size == 0) {
                        when (answerType) {
                            SZGoodsCustomAdapter.AnswerType.Text -> return 2 // 文字答复
                            SZGoodsCustomAdapter.AnswerType.Audio -> return 3 // 语音答复
                            else -> return 0
                        }
                    }
                }
                if (position == 1) { // 加项标题
                    return 5 // 提示
                } else if (position > 1 && position <= response!!.recommendList.size + 1) {
                    return 1 // 加项选项
                } else {
                    // Whatever follows the items, at position size+2, is the answer row, and its
                    // type depends on whether the reply is text or audio.
                    when (answerType) {
                        SZGoodsCustomAdapter.AnswerType.Text -> return 2 // 文字答复
                        SZGoodsCustomAdapter.AnswerType.Audio -> return 3 // 语音答复
                        else -> return 0
                    }
                }
            }
            else -> return 0
        }
    }

    /**
     * This follows the view-holder pattern. A new view is inflated and its subviews are looked up
     * once; a recycled view hands back its holder from the tag. The bind step below then fills the
     * holder for this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var questionViewHolder: SZGoodsCustomAdapter.SZQuestionViewHolder? = null
        var additiveItemViewHolder: SZGoodsCustomAdapter.SZAdditiveItemViewHolder? = null
        var additiveTextAnswerViewHolder: SZGoodsCustomAdapter.SZTextAnswerViewHolder? = null
        var additiveButtonViewHolder: SZGoodsCustomAdapter.SZAdditiveButtonViewHolder? = null
        var tipViewHolder: SZGoodsCustomAdapter.SZTipViewHolder? = null

        val type = getItemViewType(position)
        // ListView passes only a convertView of the same view type, so the tag can be cast
        // straight to the matching holder class below.
        if (convertView == null) {
            if (type == 0) {
                // Inflating with a null parent means layout params from the XML root are not
                // applied. The code sets params by hand where size matters.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_goodscustomquestion, null)
                questionViewHolder = SZGoodsCustomAdapter.SZQuestionViewHolder()
                questionViewHolder.nameTextView = convertView.findViewById<View>(R.id.name_textView) as TextView
                questionViewHolder.questionTextView = convertView.findViewById<View>(R.id.question_textView) as TextView
                questionViewHolder.timeTextView = convertView.findViewById<View>(R.id.time_textView) as TextView
                questionViewHolder.hintImageView = convertView.findViewById<View>(R.id.hint_imageView) as ImageView
                questionViewHolder.hintTextView = convertView.findViewById<View>(R.id.hint_textView) as TextView

                // All five tag rows start GONE, so empty rows take no space. Each tag cell starts
                // INVISIBLE, so a partly filled row still keeps its three cell slots aligned.
                // setupTagList reveals only the cells it fills.
                questionViewHolder.row1 = convertView.findViewById<View>(R.id.row1) as TableRow
                questionViewHolder.row1!!.visibility = View.GONE
                questionViewHolder.tag1TextView = convertView.findViewById<View>(R.id.tag1_textView) as TextView
                questionViewHolder.tag1TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag2TextView = convertView.findViewById<View>(R.id.tag2_textView) as TextView
                questionViewHolder.tag2TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag3TextView = convertView.findViewById<View>(R.id.tag3_textView) as TextView
                questionViewHolder.tag3TextView!!.visibility = View.INVISIBLE
                questionViewHolder.row2 = convertView.findViewById<View>(R.id.row2) as TableRow
                questionViewHolder.row2!!.visibility = View.GONE
                questionViewHolder.tag4TextView = convertView.findViewById<View>(R.id.tag4_textView) as TextView
                questionViewHolder.tag4TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag5TextView = convertView.findViewById<View>(R.id.tag5_textView) as TextView
                questionViewHolder.tag5TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag6TextView = convertView.findViewById<View>(R.id.tag6_textView) as TextView
                questionViewHolder.tag6TextView!!.visibility = View.INVISIBLE
                questionViewHolder.row3 = convertView.findViewById<View>(R.id.row3) as TableRow
                questionViewHolder.row3!!.visibility = View.GONE
                questionViewHolder.tag7TextView = convertView.findViewById<View>(R.id.tag7_textView) as TextView
                questionViewHolder.tag7TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag8TextView = convertView.findViewById<View>(R.id.tag8_textView) as TextView
                questionViewHolder.tag8TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag9TextView = convertView.findViewById<View>(R.id.tag9_textView) as TextView
                questionViewHolder.tag9TextView!!.visibility = View.INVISIBLE

                questionViewHolder.row4 = convertView.findViewById<View>(R.id.row4) as TableRow
                questionViewHolder.row4!!.visibility = View.GONE
                questionViewHolder.tag10TextView = convertView.findViewById<View>(R.id.tag10_textView) as TextView
                questionViewHolder.tag10TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag11TextView = convertView.findViewById<View>(R.id.tag11_textView) as TextView
                questionViewHolder.tag11TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag12TextView = convertView.findViewById<View>(R.id.tag12_textView) as TextView
                questionViewHolder.tag12TextView!!.visibility = View.INVISIBLE

                questionViewHolder.row5 = convertView.findViewById<View>(R.id.row5) as TableRow
                questionViewHolder.row5!!.visibility = View.GONE
                questionViewHolder.tag13TextView = convertView.findViewById<View>(R.id.tag13_textView) as TextView
                questionViewHolder.tag13TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag14TextView = convertView.findViewById<View>(R.id.tag14_textView) as TextView
                questionViewHolder.tag14TextView!!.visibility = View.INVISIBLE
                questionViewHolder.tag15TextView = convertView.findViewById<View>(R.id.tag15_textView) as TextView
                questionViewHolder.tag15TextView!!.visibility = View.INVISIBLE

                convertView.tag = questionViewHolder

            } else if (type == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_additiveitem, null)
                additiveItemViewHolder = SZGoodsCustomAdapter.SZAdditiveItemViewHolder()
                additiveItemViewHolder.itemTextView = convertView.findViewById<View>(R.id.item_textView) as TextView
                additiveItemViewHolder.tagTextView = convertView.findViewById<View>(R.id.tag_textView) as TextView
                convertView.tag = additiveItemViewHolder
            } else if (type == 2) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_textanswer, null)
                additiveTextAnswerViewHolder = SZGoodsCustomAdapter.SZTextAnswerViewHolder()
                additiveTextAnswerViewHolder.hintTextView = convertView.findViewById<View>(R.id.hint_textView) as TextView
                additiveTextAnswerViewHolder.answerTextView = convertView.findViewById<View>(R.id.answer_textView) as TextView
                additiveTextAnswerViewHolder.timeTextView = convertView.findViewById<View>(R.id.time_textView) as TextView
                convertView.tag = additiveTextAnswerViewHolder
            } else if (type == 3) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_audioanswer, null)
                // Writes the shared field rather than a local, so the handler and onClick can
                // reach this row's views later.
                audioAnswerViewHolder = SZGoodsCustomAdapter.SZAudioAnswerViewHolder()
                audioAnswerViewHolder!!.hintTextView = convertView.findViewById<View>(R.id.hint_textView) as TextView
                audioAnswerViewHolder!!.audioImageButton = convertView.findViewById<View>(R.id.audio_imageButton) as ImageButton
                audioAnswerViewHolder!!.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
                // The adapter itself handles the click; onClick tells the audio button and the add
                // button apart by view id.
                audioAnswerViewHolder!!.audioImageButton!!.setOnClickListener(this)

                audioAnswerViewHolder!!.voiceLineView = convertView.findViewById<View>(R.id.voiceLine) as VoiceLineView
                audioAnswerViewHolder!!.audioTimeTextView = convertView.findViewById<View>(R.id.audio_textView) as TextView
                audioAnswerViewHolder!!.answerTimeTextView = convertView.findViewById<View>(R.id.time_textView) as TextView
                convertView.tag = audioAnswerViewHolder
            } else if (type == 4) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_button, null)
                additiveButtonViewHolder = SZGoodsCustomAdapter.SZAdditiveButtonViewHolder()
                additiveButtonViewHolder.additiveBtn = convertView.findViewById<View>(R.id.sz_button) as Button
                // The width matches the parent, the height is 120, and there are 300 side margins.
                // These are raw pixel values, so they do not scale with screen density.
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120)
                lp.setMargins(300, 20, 300, 20)
                additiveButtonViewHolder.additiveBtn!!.setLayoutParams(lp)
                additiveButtonViewHolder.additiveBtn!!.setOnClickListener(this)
                convertView.tag = additiveButtonViewHolder
            } else if (type == 5) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_tip, null)
                tipViewHolder = SZGoodsCustomAdapter.SZTipViewHolder()
                tipViewHolder.tipTextView = convertView.findViewById<View>(R.id.tip_textView) as TextView
                convertView.tag = tipViewHolder
            }
        } else {
            when (type) {
                // Recycled rows bring their holder back from the tag. For type 3, this also points
                // the shared audioAnswerViewHolder at the rebound row.
                0 -> questionViewHolder = convertView.tag as SZGoodsCustomAdapter.SZQuestionViewHolder
                1 -> additiveItemViewHolder = convertView.tag as SZGoodsCustomAdapter.SZAdditiveItemViewHolder
                2 -> additiveTextAnswerViewHolder = convertView.tag as SZGoodsCustomAdapter.SZTextAnswerViewHolder
                3 -> audioAnswerViewHolder = convertView.tag as SZGoodsCustomAdapter.SZAudioAnswerViewHolder
                4 -> additiveButtonViewHolder = convertView.tag as SZGoodsCustomAdapter.SZAdditiveButtonViewHolder
                5 -> tipViewHolder = convertView.tag as SZGoodsCustomAdapter.SZTipViewHolder
            }
        }

        when (type) {
            0 -> {
                // The gender value 1 selects the first label and any other value selects the
                // second. A null ageGroup is shown as an empty string rather than "null".
                questionViewHolder!!.nameTextView!!.text = "善诊用户   " + (if (response!!.questionDetailInfo.gender == 1) "男" else "女") + "    " + (if (response!!.questionDetailInfo.ageGroup == null) "" else response!!.questionDetailInfo.ageGroup)
                questionViewHolder.questionTextView!!.text = response!!.questionDetailInfo.questionContent
                questionViewHolder.timeTextView!!.text = response!!.questionDetailInfo.createTime

                // Both branches use the same margins from dimension resources. They differ only in
                // the icon, the hint text, and whether the question text height wraps or is fixed
                // at 230 px.
                if(isOpenQuestion) {
                    questionViewHolder.hintImageView!!.setImageResource(R.mipmap.ic_close)
                    questionViewHolder.hintTextView!!.text = "收起隐藏问题"

                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.setMargins(
                        context.resources.getDimension(R.dimen.offset_x).toInt(),
                        0,
                        context.resources.getDimension(R.dimen.offset_x).toInt(),
                        context.resources.getDimension(R.dimen.offset_y).toInt())
                    questionViewHolder.questionTextView!!.layoutParams = lp

                } else {
                    questionViewHolder.hintImageView!!.setImageResource(R.mipmap.ic_open)
                    questionViewHolder.hintTextView!!.text = "展开查看全部"

                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 230)
                    lp.setMargins(
                        context.resources.getDimension(R.dimen.offset_x).toInt(),
                        0,
                        context.resources.getDimension(R.dimen.offset_x).toInt(),
                        context.resources.getDimension(R.dimen.offset_y).toInt())
                    questionViewHolder.questionTextView!!.layoutParams = lp
                }

                // Tags are only filled in, never cleared here. A question with no tags keeps the
                // GONE/INVISIBLE state set at inflation.
                if(response != null) {
                    if(response!!.tagList.size != 0) {
                        setupTagList(questionViewHolder)
                    }
                }
            }
            1 -> {
                when (answerType) {
                    SZGoodsCustomAdapter.AnswerType.None -> {
                        if(response != null) {
                            // The range check repeats the position mapping from getItemViewType,
                            // so position-2 is a valid index into recommendList.
                            if ((response!!.recommendList.size != 0) && (position in 2..(response!!.recommendList.size + 1))) {
                                val item = response!!.recommendList.get(position-2)
                                // A goodsSource of 1 switches the name to the title color and
                                // shows the extra tag label. Every other value uses the primary
                                // color and removes the label from the layout.
                                if(item.goodsSource == 1) {
                                    additiveItemViewHolder!!.itemTextView!!.setTextColor(ContextCompat.getColor(context, R.color.c4_colorTitle))
                                    additiveItemViewHolder!!.tagTextView!!.visibility = View.VISIBLE
                                } else {
                                    additiveItemViewHolder!!.itemTextView!!.setTextColor(ContextCompat.getColor(context, R.color.c1_colorPrimary))
                                    additiveItemViewHolder!!.tagTextView!!.visibility = View.GONE
                                }
                                additiveItemViewHolder.itemTextView!!.text = item.goodsName
                            }
                        }
                    }
                    SZGoodsCustomAdapter.AnswerType.Text, SZGoodsCustomAdapter.AnswerType.Audio -> {
                        if(response != null) {
                            // This is the same binding as the None branch. Item rows look
                            // identical whether or not an answer exists.
                            if ((response!!.recommendList.size != 0) && (position in 2..response!!.recommendList.size+1)) {
                                val item = response!!.recommendList.get(position - 2)
                                if(item.goodsSource == 1) {
                                    additiveItemViewHolder!!.itemTextView!!.setTextColor(ContextCompat.getColor(context, R.color.c4_colorTitle))
                                    additiveItemViewHolder!!.tagTextView!!.visibility = View.VISIBLE
                                } else {
                                    additiveItemViewHolder!!.itemTextView!!.setTextColor(ContextCompat.getColor(context, R.color.c1_colorPrimary))
                                    additiveItemViewHolder!!.tagTextView!!.visibility = View.GONE
                                }
                                additiveItemViewHolder.itemTextView!!.text = item.goodsName
                            }
                        }
                    }
                    else -> {}
                }
            }
            2 -> {
                additiveTextAnswerViewHolder!!.hintTextView!!.text = "您的加项解答"
                additiveTextAnswerViewHolder.answerTextView!!.text = textAnswer
                additiveTextAnswerViewHolder.timeTextView!!.text = answerTime
            }
            3 -> {
                // Shows the total length of the recording. During playback the handler overwrites
                // this text with the elapsed time each second.
                val minute = answerDuration / 60
                val second = answerDuration % 60
                audioAnswerViewHolder!!.audioTimeTextView!!.text = minute.toString() + ":" + (if (second < 10) "0$second" else second)
                audioAnswerViewHolder!!.answerTimeTextView!!.text = answerTime
                audioAnswerViewHolder!!.hintTextView!!.text = "您的加项解答"
            }
            4 -> {
                additiveButtonViewHolder!!.additiveBtn!!.text = "+ 继续添加"
            }
            5 -> {
                // With no items, every type 5 row is the large centered prompt. The early return
                // skips the position-based styling below.
                if(response != null) {
                    if(response!!.recommendList.size == 0) {
                        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500)
                        tipViewHolder!!.tipTextView!!.layoutParams = lp
                        tipViewHolder.tipTextView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        tipViewHolder.tipTextView!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        // Either flag selects the first prompt text; otherwise the second one is
                        // shown.
                        if(isHasAdditiveItem || isNeedAdditiveItem == 0) {
                            tipViewHolder.tipTextView!!.text = "请点击下方为用户语音或文字描述加项"
                        } else {
                            tipViewHolder.tipTextView!!.text = "根据以上信息，请为用户选择体检加项"
                        }

                        return convertView
                    }
                }
                // Position 1 is the small section title above the items: 120 high, 50 left margin,
                // background color, text left-aligned.
                if(position == 1) {
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120)
                    lp.setMargins(50, 0, 0, 0)
                    tipViewHolder!!.tipTextView!!.layoutParams = lp
                    tipViewHolder.tipTextView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.c7_colorBackground))
                    tipViewHolder.tipTextView!!.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                    tipViewHolder.tipTextView!!.text = "体检加项"
                } else {
                    // Any other tip position is the large prompt after the items. It uses the same
                    // size, color and text rules as the empty-list case above.
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500)
                    tipViewHolder!!.tipTextView!!.layoutParams = lp
                    tipViewHolder.tipTextView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    tipViewHolder.tipTextView!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    if(isHasAdditiveItem || isNeedAdditiveItem == 0) {
                        tipViewHolder.tipTextView!!.text = "请点击下方为用户语音或文字描述加项"
                    } else {
                        tipViewHolder.tipTextView!!.text = "根据以上信息，请为用户选择体检加项"
                    }
                }
            }
        }
        return convertView
    }

    /**
     * Dispatches on view id because one listener serves both the add button and the audio button.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.sz_button -> {
                // The callback decides what adding an item looks like; the adapter only forwards
                // the tap.
                if(adapterCallback != null) { adapterCallback.showAdditiveView() }
            }
            R.id.audio_imageButton -> {
                // The first tap switches the icon to pause and starts playback and the timer.
                if (!isPlayStatus) {
                    audioAnswerViewHolder!!.audioImageButton!!.setImageResource(R.mipmap.btn_playpause_white)
                    isPlayStatus = true
                    startAudioPlay()
                } else {
                    // The second tap pauses the player and stops the ticks but keeps the player
                    // object, so the next startAudioPlay reuses it.
                    amrAudioPlayer!!.pause()
                    if (recordTimer != null) {
                        recordTimer!!.cancel()
                        recordTimer = null
                    }
                    isPlayStatus = false
                }
            }
            else -> {
            }
        }
    }

    /**
     * Reuses the player if it is still alive after a pause, otherwise builds one from orderCode.
     * Then it (re)starts the one-second update loop.
     */
    private fun startAudioPlay() {
        if (amrAudioPlayer == null) {
            amrAudioPlayer = AmrAudioPlayer(orderCode)
        }
        amrAudioPlayer!!.start()
        isPlayStatus = true

        // Cancelling first makes sure only one timer ever posts ticks, even if this runs while a
        // timer is still live.
        if (recordTimer != null) {
            recordTimer!!.cancel()
            recordTimer = null
        }

        // Timer(true) runs on a daemon thread. A delay of 0 and a period of 1000 ms make the first
        // update immediate, then one every second.
        recordTimer = Timer(true)
        recordTimer!!.schedule(PlayTask(), 0, 1000)
    }

    /**
     * An inner class, so it can reach the outer handler. It does no view work itself, because it
     * runs on the Timer thread.
     */
    internal inner class PlayTask : TimerTask() {
        override fun run() {
            // 每秒通知 handler 刷新播放进度
            var message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }

    /**
     * None shows item rows with prompts and an optional add button. Refuse shows only the
     * question. Text and Audio add an answer row of the matching type.
     */
    enum class AnswerType {
        None, Refuse, Text, Audio
    }

    /**
     * Holds views for the question card. The tag grid is five TableRows of three cells, numbered
     * tag1 to tag15 row by row.
     */
    class SZQuestionViewHolder {
        var nameTextView: TextView? = null
        var questionTextView: TextView? = null
        var timeTextView: TextView? = null

        var hintImageView: ImageView? = null
        var hintTextView: TextView? = null

        var row1: TableRow? = null
        var tag1TextView: TextView? = null
        var tag2TextView: TextView? = null
        var tag3TextView: TextView? = null
        var row2: TableRow? = null
        var tag4TextView: TextView? = null
        var tag5TextView: TextView? = null
        var tag6TextView: TextView? = null
        var row3: TableRow? = null
        var tag7TextView: TextView? = null
        var tag8TextView: TextView? = null
        var tag9TextView: TextView? = null
        var row4: TableRow? = null
        var tag10TextView: TextView? = null
        var tag11TextView: TextView? = null
        var tag12TextView: TextView? = null
        var row5: TableRow? = null
        var tag13TextView: TextView? = null
        var tag14TextView: TextView? = null
        var tag15TextView: TextView? = null
    }

    /**
     * Holds the item name and the extra label shown only for goodsSource 1.
     */
    internal class SZAdditiveItemViewHolder {
        var itemTextView: TextView? = null
        var tagTextView: TextView? = null
    }

    internal class SZTextAnswerViewHolder {
        var hintTextView: TextView? = null
        var answerTextView: TextView? = null
        var timeTextView: TextView? = null
    }

    /**
     * Holds the views the playback loop updates: the play/pause icon, the elapsed time and the
     * waveform.
     */
    internal class SZAudioAnswerViewHolder {
        var hintTextView: TextView? = null
        var audioImageButton: ImageButton? = null
        var answerTimeTextView: TextView? = null
        var audioTimeTextView: TextView? = null

        var voiceLineView: VoiceLineView? = null
    }

    internal class SZAdditiveButtonViewHolder {
        var additiveBtn: Button? = null
    }

    internal class SZTipViewHolder {
        var tipTextView: TextView? = null
    }

    /**
     * Implemented by the host screen; its one method is called when the continue-adding button is
     * tapped.
     */
    interface AdapterCallback {
        fun showAdditiveView()
    }

    /**
     * Maps tag index i to row i/3 and column i%3. For example, i = 7 gives row 2 and column 1,
     * which is tag8, and row3 is made visible. Indices 12 and up all fall into the else branch and
     * land in the fifth row's three cells by column.
     */
    private fun setupTagList(questionViewHolder: SZGoodsCustomAdapter.SZQuestionViewHolder) {
        for(i in 0 until response!!.tagList.size) {
            val lineNum = i / 3     // 当前行
            val columnNum = i % 3   // 当前列

            val item = response!!.tagList.get(i)
            when(lineNum) {
                0 -> {
                    when (columnNum) {
                        0 -> {
                            questionViewHolder.tag1TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag1TextView!!.text = item.tagName
                        }
                        1 -> {
                            questionViewHolder.tag2TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag2TextView!!.text = item.tagName
                        }
                        2 -> {
                            questionViewHolder.tag3TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag3TextView!!.text = item.tagName
                        }
                    }
                    // Shows the row on every tag placed in it; once is enough, but repeating does
                    // no harm.
                    questionViewHolder.row1!!.visibility = View.VISIBLE
                }
                1 -> {
                    when (columnNum) {
                        0 -> {
                            questionViewHolder.tag4TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag4TextView!!.text = item.tagName
                        }
                        1 -> {
                            questionViewHolder.tag5TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag5TextView!!.text = item.tagName
                        }
                        2 -> {
                            questionViewHolder.tag6TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag6TextView!!.text = item.tagName
                        }
                    }
                    questionViewHolder.row2!!.visibility = View.VISIBLE
                }
                2 -> {
                    when (columnNum) {
                        0 -> {
                            questionViewHolder.tag7TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag7TextView!!.text = item.tagName
                        }
                        1 -> {
                            questionViewHolder.tag8TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag8TextView!!.text = item.tagName
                        }
                        2 -> {
                            questionViewHolder.tag9TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag9TextView!!.text = item.tagName
                        }
                    }
                    questionViewHolder.row3!!.visibility = View.VISIBLE
                }
                3 -> {
                    when (columnNum) {
                        0 -> {
                            questionViewHolder.tag10TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag10TextView!!.text = item.tagName
                        }
                        1 -> {
                            questionViewHolder.tag11TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag11TextView!!.text = item.tagName
                        }
                        2 -> {
                            questionViewHolder.tag12TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag12TextView!!.text = item.tagName
                        }
                    }
                    questionViewHolder.row4!!.visibility = View.VISIBLE
                }
                else -> {
                    when (columnNum) {
                        0 -> {
                            questionViewHolder.tag13TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag13TextView!!.text = item.tagName
                        }
                        1 -> {
                            questionViewHolder.tag14TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag14TextView!!.text = item.tagName
                        }
                        2 -> {
                            questionViewHolder.tag15TextView!!.visibility = View.VISIBLE
                            questionViewHolder.tag15TextView!!.text = item.tagName
                        }
                    }
                    // The else branch also covers indices past 14. For example, i = 15 gives
                    // column 0, which writes tag13 again.
                    questionViewHolder.row5!!.visibility = View.VISIBLE
                }
            }
        }
    }
}
