/*
 * Feeds a ListView with a question-and-answer dialogue, choosing one of six row layouts per item
 * from its source and from whether it carries text, an image or audio, and loads avatars and
 * images with Glide. Audio rows (type 5) share one Mp3AudioPlayer. A tap in onClick starts or
 * pauses it, and startAudioPlay starts a daemon Timer whose PlayTask posts message 1 each second.
 * The handler turns each message into an elapsed-time label and a voice-line level, and resets
 * everything at the end of the track. playingPosition, isPlayStatus and the doctorAudioViewHolder
 * field carry playback state across rebinding, getView moves that field to whichever row shows the
 * playing item, and stopAudioPlay releases the player and the timer.
 */
package com.jalnenix.shanzhen.view.main.ask.adapter

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.carlos.voiceline.mylibrary.VoiceLineView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.audio.Mp3AudioPlayer
import com.jalnenix.shanzhen.service.business.model.response.SZAskDetailResponse
import java.util.Timer
import java.util.TimerTask
import kotlin.math.log10

/**
 * Serves as the click listener for every audio row's play button, so one onClick handles all rows
 * and tells them apart by the button's tags.
 */
class SZAskDetailAdapter constructor(private val context: Context) : BaseAdapter(), View.OnClickListener {

    /**
     * Null until the first start and again after a stop or the end of a track; kept while paused
     * so that playback resumes from the same player.
     */
    private var mp3AudioPlayer: Mp3AudioPlayer? = null

    /**
     * True only while audio is playing, not while paused; whenever it is true mp3AudioPlayer is
     * non-null, which the pause branch of onClick relies on.
     */
    private var isPlayStatus: Boolean = false

    /**
     * Drives the once-a-second ticks; it is cancelled on pause, at the end of a track and on stop,
     * so at most one PlayTask runs at a time.
     */
    private var playerTimer: Timer? = null

    /**
     * The holder of the row showing the audio item tapped to play, at playingPosition (-1 before
     * any tap). Each audio row has a holder of its own; the handler and onClick act on this one.
     */
    private var doctorAudioViewHolder = SZDoctorAudioViewHolder()

    /**
     * Data position of the item the player belongs to; it is compared with the position kept in
     * each button's plain tag.
     */
    private var playingPosition: Int = -1

    var dataArray: ArrayList<SZAskDetailResponse.AskDetailItem> = ArrayList()

    /**
     * Image path of the doctor avatar, appended to the image host prefix for the doctor rows
     * (types 3 to 5).
     */
    var doctorHeadPortrait: String = ""

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter; views are changed only here and never on the Timer thread.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // currentTime is split into minutes and seconds: 75 gives 1 and 15, shown as
                    // 1:15, and 65 shows as 1:05 through the zero padding.
                    val minute: Int = mp3AudioPlayer!!.currentTime / 60
                    val second: Int = mp3AudioPlayer!!.currentTime % 60
                    // A row the list has reused for another item keeps that item's texts.
                    val shown = doctorAudioViewHolder.audioImageButton!!.tag == playingPosition
                    if (shown) doctorAudioViewHolder.audioTextView!!.text = "$minute:" + if (second < 10) "0$second" else second
                    // amplitude converted to decibels for the voice line
                    var volume: Double = mp3AudioPlayer!!.maxAmplitude.toDouble() / 100
                    // Example: a maxAmplitude of 10000 gives 100, and 20 * log10(100) = 40; any
                    // amplitude up to 100 gives a ratio of at most 1 and a level of 0, which also
                    // keeps log10 from going negative.
                    if (volume > 1) {
                        volume = 20 * log10(volume)
                    } else {
                        volume = 0.0
                    }
                    if (shown) doctorAudioViewHolder.voiceLineView!!.setVolume(volume.toInt())
                    // When the reported time reaches the duration, the timer and the player are
                    // torn down and the start icon is shown, so the next tap creates a new player
                    // for the item.
                    if (mp3AudioPlayer!!.currentTime == mp3AudioPlayer!!.duration) {
                        if (playerTimer != null) {
                            playerTimer!!.cancel()
                            playerTimer = null
                        }
                        if (mp3AudioPlayer != null) {
                            mp3AudioPlayer!!.stop()
                            mp3AudioPlayer = null
                        }
                        doctorAudioViewHolder.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
                        isPlayStatus = false
                    }

                }

            }
            super.handleMessage(msg)
        }
    }

    /**
     * Must cover every value getItemViewType returns (0 to 5); the ListView only hands back a
     * convertView of the same type, and the casts in getView depend on that.
     */
    override fun getViewTypeCount(): Int {
        return 6
    }

    /**
     * Text wins over image, and image wins over audio: a DOCTOR item with empty content, no image
     * and an audio path gets 5, and a USER item with only an image gets 2. A null, empty, SYSTEM
     * or unknown source falls back to 0, and so do a USER item with neither text nor image (audio
     * is not checked for users) and a DOCTOR item with none of the three.
     */
    override fun getItemViewType(position: Int): Int {
        val askDetailItem: SZAskDetailResponse.AskDetailItem = dataArray[position]
        if (askDetailItem.dialogueSource == null) {
            return 0
        }
        when (askDetailItem.dialogueSource) {
            "" -> {
                return 0
            }
            "SYSTEM" -> {
                return 0
            }
            "USER" -> {
                return if (askDetailItem.dialogueContent != null && askDetailItem.dialogueContent!!.isNotEmpty()) {
                    1
                } else {
                    if (askDetailItem.dialogueImageUrl != null && askDetailItem.dialogueImageUrl!!.isNotEmpty()) {
                        2
                    } else 0
                }
            }
            "DOCTOR" -> {
                return if (askDetailItem.dialogueContent != null && askDetailItem.dialogueContent!!.isNotEmpty()) {
                    3
                } else {
                    if (askDetailItem.dialogueImageUrl != null && askDetailItem.dialogueImageUrl!!.isNotEmpty()) {
                        4
                    } else {
                        if (askDetailItem.dialogueAudioUrl == null || askDetailItem.dialogueAudioUrl!!.isEmpty()) 0
                        else 5
                    }
                }
            }
            else -> return 0

        }
    }

    override fun getCount(): Int {
        return dataArray.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): String {
        return position.toString()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // A fresh holder of each kind is made on every call, but only the one for viewType is
        // filled in or replaced from the recycled row's tag; the local doctorAudioViewHolder
        // shadows the field of the same name.
        var systemViewHolder = SZSystemViewHolder()
        var patientTextViewHolder = SZPatientTextViewHolder()
        var patientImageViewHolder = SZPatientImageViewHolder()
        var doctorTextViewHolder = SZDoctorTextViewHolder()
        var doctorImageViewHolder = SZDoctorImageViewHolder()
        var doctorAudioViewHolder = SZDoctorAudioViewHolder()
        val viewType: Int = getItemViewType(position)
        var views: View? = null
        // A new row is inflated and its views are looked up once, then the holder is kept as the
        // row's tag for reuse.
        if (convertView == null) {
            when (viewType) {
                0 -> {
                    views = LayoutInflater.from(context).inflate(R.layout.list_cell_askdetail_system, null)
                    systemViewHolder.dateTextView = views.findViewById(R.id.date_textView)
                    systemViewHolder.systemTextView = views.findViewById(R.id.system_textView)
                    views.tag = systemViewHolder
                }
                1 -> {
                    views = LayoutInflater.from(context).inflate(R.layout.list_cell_askdetail_patienttext, null)
                    patientTextViewHolder.dateTextView = views.findViewById(R.id.date_textView)
                    patientTextViewHolder.patientTextView = views.findViewById(R.id.patient_textView)
                    views.tag = patientTextViewHolder
                }
                2 -> {
                    views = LayoutInflater.from(context).inflate(R.layout.list_cell_askdetail_patientimage, null)
                    patientImageViewHolder.dateTextView = views.findViewById(R.id.date_textView)
                    patientImageViewHolder.askImageView = views.findViewById(R.id.ask_imageView)
                    views.tag = patientImageViewHolder
                }
                3 -> {
                    views = LayoutInflater.from(context).inflate(R.layout.list_cell_askdetail_doctortext, null)
                    doctorTextViewHolder.dateTextView = views.findViewById(R.id.date_textView)
                    doctorTextViewHolder.doctorImageView = views.findViewById(R.id.doctor_imageView)
                    doctorTextViewHolder.doctorTextView = views.findViewById(R.id.doctor_textView)
                    views.tag = doctorTextViewHolder
                }
                4 -> {
                    views = LayoutInflater.from(context).inflate(R.layout.list_cell_askdetail_doctorimage, null)
                    doctorImageViewHolder.dateTextView = views.findViewById(R.id.date_textView)
                    doctorImageViewHolder.doctorImageView = views.findViewById(R.id.doctor_imageView)
                    doctorImageViewHolder.askImageView = views.findViewById(R.id.ask_imageView)
                    views.tag = doctorImageViewHolder
                }
                5 -> {
                    views = LayoutInflater.from(context).inflate(R.layout.list_cell_askdetail_doctoraudio, null)
                    doctorAudioViewHolder.dateTextView = views.findViewById(R.id.date_textView)
                    doctorAudioViewHolder.doctorImageView = views.findViewById(R.id.doctor_imageView)
                    doctorAudioViewHolder.audioTextView = views.findViewById(R.id.audio_textView)
                    doctorAudioViewHolder.voiceLineView = views.findViewById(R.id.voiceLine)
                    doctorAudioViewHolder.audioImageButton = views.findViewById(R.id.audio_imageButton)
                    doctorAudioViewHolder.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
                    doctorAudioViewHolder.audioImageButton!!.setOnClickListener(this)
                    // The keyed tag ties the button to its row's holder, so onClick can reach the
                    // row's views from the button alone; the plain tag stays free for the position
                    // set on each bind.
                    doctorAudioViewHolder.audioImageButton!!.setTag(R.id.audio_imageButton, doctorAudioViewHolder)
                    views.tag = doctorAudioViewHolder
                }
            }

        } else {
            // A recycled row has the same view type, so its tag is the holder of the matching
            // class.
            views = convertView
            when (viewType) {
                0 -> {
                    systemViewHolder = convertView.tag as SZSystemViewHolder
                }
                1 -> {
                    patientTextViewHolder = convertView.tag as SZPatientTextViewHolder
                }
                2 -> {
                    patientImageViewHolder = convertView.tag as SZPatientImageViewHolder
                }
                3 -> {
                    doctorTextViewHolder = convertView.tag as SZDoctorTextViewHolder
                }
                4 -> {
                    doctorImageViewHolder = convertView.tag as SZDoctorImageViewHolder
                }
                5 -> {
                    doctorAudioViewHolder= convertView.tag as SZDoctorAudioViewHolder
                }
            }

        }
        val askDetailItem: SZAskDetailResponse.AskDetailItem = dataArray[position]
        when (viewType) {
            0 -> {
                systemViewHolder.dateTextView!!.text = askDetailItem.createTimeStr
                systemViewHolder.systemTextView!!.text = askDetailItem.dialogueContent
            }
            1 -> {
                patientTextViewHolder.dateTextView!!.text = askDetailItem.createTimeStr
                patientTextViewHolder.patientTextView!!.text = askDetailItem.dialogueContent
            }
            2 -> {
                patientImageViewHolder.dateTextView!!.text = askDetailItem.createTimeStr
                // The image path is appended to a fixed host prefix with no separator added.
                Glide.with(context).load("https://static.app.example/" + askDetailItem.dialogueImageUrl)
                        .into(patientImageViewHolder.askImageView!!)
            }
            3 -> {
                doctorTextViewHolder.dateTextView!!.text = askDetailItem.createTimeStr
                doctorTextViewHolder.doctorTextView!!.text = askDetailItem.dialogueContent
                Glide.with(context).load("https://static.app.example/" + doctorHeadPortrait)
                        .into(doctorTextViewHolder.doctorImageView!!)
            }
            4 -> {
                doctorImageViewHolder.dateTextView!!.text = askDetailItem.createTimeStr
                Glide.with(context).load("https://static.app.example/" + askDetailItem.dialogueImageUrl)
                        .into(doctorImageViewHolder.askImageView!!)
                Glide.with(context).load("https://static.app.example/" + doctorHeadPortrait)
                        .into(doctorImageViewHolder.doctorImageView!!)
            }
            5-> {
                doctorAudioViewHolder.dateTextView!!.text = askDetailItem.createTimeStr
                // Rewritten on every bind because a recycled button may have shown another item;
                // onClick and the handler read it as the data position.
                doctorAudioViewHolder.audioImageButton!!.tag = position
                // The playing item's timer and pause icon follow it into whichever row shows it.
                if (position == playingPosition) this.doctorAudioViewHolder = doctorAudioViewHolder
                // The icon is set on every bind so that a recycled row does not keep the pause
                // icon of the playing item.
                doctorAudioViewHolder.audioImageButton!!.setImageResource(
                        if (position == playingPosition && isPlayStatus) R.mipmap.btn_playpause_white else R.mipmap.btn_playstart_white)
                Glide.with(context).load("https://static.app.example/" + doctorHeadPortrait)
                        .into(doctorAudioViewHolder.doctorImageView!!)

                // Shows the total length on bind, e.g. an audioDuration of 125 as 2:05; while this
                // item plays, the next tick replaces it with the elapsed time.
                val minute: Int = askDetailItem.audioDuration.toInt() / 60
                val second: Int = askDetailItem.audioDuration.toInt() % 60
                doctorAudioViewHolder.audioTextView!!.text = "$minute:" + if (second < 10) "0$second" else second
            }
        }
        return views
    }


    /**
     * Reached only from the play buttons of type 5 rows, which carry both the holder tag and the
     * position tag.
     */
    override fun onClick(v: View?) {
        // isPlayStatus switches between starting and pausing. Pausing keeps mp3AudioPlayer, so the
        // next start of the same item resumes that player instead of creating a new one.
        if (!this.isPlayStatus) {
            // The tapped row becomes the playing one; another item's paused player is dropped.
            this.doctorAudioViewHolder = v!!.getTag(R.id.audio_imageButton) as SZDoctorAudioViewHolder
            if (v.tag != playingPosition) stopAudioPlay()
            playingPosition = v.tag as Int
            this.doctorAudioViewHolder.audioImageButton!!.setImageResource(R.mipmap.btn_playpause_white)
            isPlayStatus = true
            // The tag is only set on the button bound for type 5, so it is always an Int
            // position.
            val position: Int = v!!.tag as Int
            val askDetailItem: SZAskDetailResponse.AskDetailItem = dataArray[position]
            // The audio path is appended to a separate audio host prefix, and it is used only when
            // startAudioPlay has to create a new player.
            startAudioPlay("https://att.app.example" + askDetailItem.dialogueAudioUrl)
        } else {
            // Pausing keeps the player and its place; cancelling the timer stops the ticks, so the
            // label keeps the last elapsed time shown.
            mp3AudioPlayer!!.pause()
            this.doctorAudioViewHolder.audioImageButton!!.setImageResource(R.mipmap.btn_playstart_white)
            if (playerTimer != null) {
                playerTimer!!.cancel()
                playerTimer = null
            }
            isPlayStatus = false

        }
    }

    private fun startAudioPlay(audioUrl: String) {
        // A player is only created when none exists. A paused player is reused; onClick has
        // already dropped it if it plays another item.
        if (mp3AudioPlayer == null) {
            mp3AudioPlayer = Mp3AudioPlayer(audioUrl)
        }
        mp3AudioPlayer!!.start()

        isPlayStatus = true
        // Any earlier timer is cancelled before a new one starts, so two tasks never post ticks
        // together.
        if (playerTimer != null) {
            playerTimer!!.cancel()
            playerTimer = null
        }
        // A daemon Timer with no delay and a 1000 ms period: the first tick comes at once, then
        // one each second.
        playerTimer =Timer(true)
        playerTimer!!.schedule(PlayTask(), 0, 1000)
    }


    /** Stops the audio and its timer; the screen calls it when it is destroyed. */
    fun stopAudioPlay() {
        playerTimer?.cancel()
        playerTimer = null
        mp3AudioPlayer?.stop()
        mp3AudioPlayer = null
        // Drops ticks queued before the timer was cancelled, so the handler does not read the
        // player after it has been set to null.
        handler.removeMessages(1)
        isPlayStatus = false
    }

    /**
     * Runs on the Timer's own thread, so it only posts message 1 to the handler instead of
     * touching views itself.
     */
    inner class PlayTask : TimerTask() {
        override fun run() {
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }


    /**
     * Each holder caches the views of one layout, found once at inflation and stored as the row's
     * tag.
     */
    class SZSystemViewHolder {
        var dateTextView: TextView? = null
        var systemTextView: TextView? = null
    }

    class SZPatientTextViewHolder {
        var dateTextView: TextView? = null
        var patientTextView: TextView? = null
    }

    class SZPatientImageViewHolder {
        var dateTextView: TextView? = null
        var askImageView: ImageView? = null
    }

    class SZDoctorTextViewHolder {
        var dateTextView: TextView? = null
        var doctorImageView: ImageView? = null
        var doctorTextView: TextView? = null
    }

    class SZDoctorImageViewHolder {
        var dateTextView: TextView? = null
        var doctorImageView: ImageView? = null
        var askImageView: ImageView? = null
    }

    /**
     * The only holder with a play button; that button also carries this holder under the
     * R.id.audio_imageButton key.
     */
    class SZDoctorAudioViewHolder {
        var dateTextView: TextView? = null
        var doctorImageView: ImageView? = null
        var audioTextView: TextView? = null
        var audioImageButton: ImageButton? = null
        var voiceLineView: VoiceLineView? = null
    }


}
