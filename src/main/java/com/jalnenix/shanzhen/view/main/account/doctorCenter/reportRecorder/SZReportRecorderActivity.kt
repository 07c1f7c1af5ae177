/*
 * Lets a doctor record, replay and submit a voice interpretation of an examinee's report, while
 * the report is shown as a structured H5 page, as a paged set of report fragments, or both. Launch
 * extras fill the fields and onCreate builds the views. The storage grant creates AmrFileUtils and
 * downloads any existing audio; the finish and upload steps later reuse that same file path. Play
 * and record clicks flip the isPlayIdle and isRecordIdle flags and start daemon Timers, whose
 * one-second tasks post messages to handler, which moves the counter or the playback time forward
 * on the main thread. onDestroy cancels the timers, drops queued ticks, releases the recorder and
 * player and deletes the audio, temp and image files.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.merhold.extensiblepageindicator.ExtensiblePageIndicator
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioPlayer
import com.jalnenix.shanzhen.extern.core.audio.AmrAudioRecorder
import com.jalnenix.shanzhen.extern.core.audio.AmrFileUtils
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebViewClient
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil
import com.jalnenix.shanzhen.extern.utils.SZFileUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout
import com.jalnenix.shanzhen.extern.widget.tabLayout.entity.TabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.CustomTabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.OnTabSelectListener
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.model.request.SZReportPageRequest
import com.jalnenix.shanzhen.service.business.model.request.SZReportRecordRequest
import com.jalnenix.shanzhen.service.business.model.response.SourceInfo
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report.SZCustomDetailFragment
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report.SZReportDetailAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report.SZReportDetailFragment
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report.SZReportViewPager

import ezy.ui.view.BadgeButton

import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import permissions.dispatcher.PermissionRequest

/**
 * The activity is its own View.OnClickListener, so the play, record, finish and note views all go
 * to onClick, which tells them apart by view id.
 */
class SZReportRecorderActivity : SZBaseActivity(), View.OnClickListener {

    // 相关控件
    var playButton: ImageButton? = null
    var recordButton: ImageButton? = null

    private var amrAudioPlayer: AmrAudioPlayer? = null

    private var startTextView: TextView? = null
    private var endTextView: TextView? = null
    private var timeProgressBar: ProgressBar? = null

    private var amrFileUtils: AmrFileUtils? = null

    var finishButton: Button? = null

    private var toolbarTitleView: TextView? = null
    private var tagTextView: TextView? = null
    private var customTextView: TextView? = null
    private var amrAudioURL: String? = null
    private var examOrderCode: String? = null
    private var examineeName: String? = null
    private var doctorCode: String? = null
    private var reportCode: String? = null
    private var reportSignature: String? = null
    private var reportPages: String? = null
    private var reportShowType: Int = 0
    private var sourceResponse: SourceInfo? = null
    private var audioDuration: String? = null
    private var serviceOrderCode: String? = null
    private var reportURL: String? = null
    private var exposeBrand: Boolean = false
    private var isExamConsult: Int = 0

    private var isRecordIdle: Boolean = false // 本地变量，记录recordButton的状态
    var isUploadFinished = false  // 是否上传完成，默认false

    // 音频录制相关
    private var recordTimer: Timer? = null
    /**
     * Created in onCreate and replaced by a new instance after each re-record, so code must read
     * this field each time instead of keeping an older reference.
     */
    var amrAudioRecorder: AmrAudioRecorder? = null
    /**
     * Counted in minutes. Times 60 it gives the 1800 seconds used as the progress bar maximum, as
     * the auto-stop point in handler, and for the "30:00" end label.
     */
    private val recordDuration = 30			// 音频录制时长为30分钟
    /**
     * Seconds recorded so far; handler adds one on each RecordTask tick. Pausing keeps the value,
     * so a resumed recording continues the count, and only a re-record sets it back to 0. Its
     * final value is uploaded as audioDuration.
     */
    var recordCounter: Int = 0					// 记录音频录制当前时长

    // 音频播放相关
    private var playTimer: Timer? = null
    /**
     * True while no playback is running. onClick uses it to choose between starting playback and
     * pausing it.
     */
    private var isPlayIdle: Boolean = false // 本地变量，记录playButton的状态
    /**
     * Set once the 30 minute limit is reached. After that, ending or pausing playback keeps the
     * record button disabled until the doctor chooses to record again.
     */
    private var isRecordFinished = false // 音频录制是否完成

    // webview相关
    private var h5WebView : WVJBWebView? = null

    // 报告相关
    private var reportDetailAdapter: SZReportDetailAdapter? = null
    /**
     * Holds the optional custom fragment first, then one fragment per report page; setupPdfPage
     * lays out the indices.
     */
    private var viewPager: SZReportViewPager? = null
    private var extensiblePageIndicator: ExtensiblePageIndicator? = null

    // 标题相关
    private var mTabLayout: CommonTabLayout? = null
    /**
     * The number of tabs comes from this array, so only the first two entries of each icon array
     * below are read.
     */
    private val mTitles = arrayOf<String>("结构化数据", "原始报告")
    private val mIconUnselectIds = intArrayOf(R.mipmap.btn_home_normal, R.mipmap.btn_checkup_normal, R.mipmap.btn_report_normal, R.mipmap.btn_account_normal)
    private val mIconSelectIds = intArrayOf(R.mipmap.btn_home_selected, R.mipmap.btn_checkup_selected, R.mipmap.btn_report_selected, R.mipmap.btn_account_selected)
    private val mTabEntities = ArrayList<CustomTabEntity>()

    private var reportAssessWarning: String? = null
    private var noteTextView: TextView? = null
    private var reportAssessClass: Int = 0



    /**
     * Order matters here. The extras must be read before setupContent, which shows or hides views
     * based on them, and the recorder must exist before any record click. The permission check
     * comes last because its granted branch downloads the existing audio through amrFileUtils.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szreport_recorder)

        // 禁止左滑结束该界面
        enableGesture = false

        // 上个界面传值
        isUploadFinished = "1" == intent.getStringExtra("isUploadFinished")
        examineeName = intent.getStringExtra("examineeName")
        examOrderCode = intent.getStringExtra("examOrderCode")
        serviceOrderCode = intent.getStringExtra("serviceOrderCode")

        amrAudioURL = intent.getStringExtra("amrAudioURL")
        reportURL = intent.getStringExtra("reportURL")
        doctorCode = intent.getStringExtra("doctorCode")
        reportCode = intent.getStringExtra("reportCode")
        reportSignature = intent.getStringExtra("reportSignature")
        reportPages = intent.getStringExtra("reportPages")
        reportShowType = intent.getIntExtra("reportShowType", 0)
        // The cast requires the launcher to pass this extra; if it is missing, this line throws.
        // setupTabLayout, setupWebViewPage and setupPdfPage all read it with !!.
        sourceResponse = intent.getSerializableExtra("sourceResponse") as SourceInfo
        audioDuration = intent.getStringExtra("audioDuration")
        exposeBrand = intent.getBooleanExtra("exposeBrand", false)
        isExamConsult = intent.getIntExtra("isExamConsult", 0)

        reportAssessClass = intent.getIntExtra("reportAssessClass", 0)
        reportAssessWarning = intent.getStringExtra("reportAssessWarning")

        recordCounter = 0   // 初始化音频录制时长

        // 创建录音类的实例对象
        amrAudioRecorder = AmrAudioRecorder()

        setupContent()

        // The play and record clicks check the same three permissions. If any one is missing, the
        // explanation dialog appears and then all three are requested together.
        val permissionList = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

        val read = ActivityCompat.checkSelfPermission(this, permissionList[0])
        val write = ActivityCompat.checkSelfPermission(this, permissionList[1])
        val audio = ActivityCompat.checkSelfPermission(this, permissionList[2])

        if (PackageManager.PERMISSION_GRANTED == write &&
                PackageManager.PERMISSION_GRANTED == read &&
                PackageManager.PERMISSION_GRANTED == audio) {
            // Called directly when all three permissions are already held. Otherwise
            // onRequestPermissionsResult calls it once the WRITE_PERMISSION_REQUEST_CODE request
            // grants all three.
            showWriteExternalStoragePermission()
        } else {
            // The system request starts only after the dialog button is tapped. The result comes
            // back through onRequestPermissionsResult with WRITE_PERMISSION_REQUEST_CODE.
            SZAlertWidget(this).builder().setTitle("权限提示").setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~").setPositiveButton("知道了") { dialog, which -> requestPermissions(permissionList, WRITE_PERMISSION_REQUEST_CODE) }.show()
        }
    }


    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * The timers are cancelled before the handler queue is cleared, so no new tick can be posted
     * after the clear.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 停止计时器
        if (recordTimer != null) {
            recordTimer!!.cancel()
            recordTimer = null
        }

        // 释放录音
        if (amrAudioRecorder != null) {
            amrAudioRecorder!!.release()
        }

        // 停止计时器
        if (playTimer != null) {
            playTimer!!.cancel()
            playTimer = null
        }
        // Ticks the timers posted before they were cancelled are dropped with them.
        handler.removeCallbacksAndMessages(null)

        // 释放播放
        if (amrAudioPlayer != null) {
            amrAudioPlayer!!.release()
        }

        // 删除所有音频文件、临时文件和图片文件
        AmrFileUtils.deleteAllAudioFiles()

        SZFileUtil.deleteAllTempFile()
        SZFileUtil.deleteAllImageFile()
    }

    /**
     * Inflates the custom toolbar layout, keeps its title view for setupContent, hides the right
     * bar button and makes the navigation icon finish the activity.
     */
    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView

        val rightBarButton = toolbar.findViewById(R.id.right_bar) as BadgeButton
        rightBarButton.visibility = View.INVISIBLE

        toolbar.setNavigationOnClickListener { v -> finish() }
    }

    /**
     * Reads toolbarTitleView with !!, so onCreateCustomToolBar must have run first. The buttons
     * start with play disabled, record enabled and finish disabled. changeUIAfterUploadFinished
     * then overrides them when the audio was already submitted, and the three setup calls after it
     * build the report area.
     */
    private fun setupContent() {

        toolbarTitleView!!.text = examineeName

        tagTextView = findViewById(R.id.tag_textView) as TextView
        if (exposeBrand) {
            tagTextView!!.visibility = View.VISIBLE
        } else {
            tagTextView!!.visibility = View.GONE
        }

        customTextView = findViewById(R.id.custom_textView) as TextView
        if (isExamConsult == 1) {
            customTextView!!.visibility = View.VISIBLE
        } else {
            customTextView!!.visibility = View.GONE
        }

        // 风险解读注意事项按钮
        noteTextView = findViewById(R.id.note_textview) as TextView
        // The note link appears only for assessment class 2; clicking it opens reportAssessWarning
        // in a dialog.
        if (reportAssessClass == 2) {
            noteTextView!!.visibility = View.VISIBLE
            noteTextView!!.setOnClickListener(this)
        } else {
            noteTextView!!.visibility = View.GONE
        }

        startTextView = findViewById(R.id.start_textview) as TextView

        endTextView = findViewById(R.id.end_textview) as TextView
        if (isUploadFinished) {
            // audioDuration arrives as text that may hold a fraction. For "125.7", toFloat then
            // toInt gives 125, shown as 2:05. It is read with !!, so an uploaded report needs this
            // extra.
            val time = audioDuration!!.toFloat().toInt()
            val minuteStr = (time / 60).toString()
            val secondStr = (time % 60).toString()

            endTextView!!.text = minuteStr + ":" + (if (time % 60 < 10) "0" + secondStr else secondStr)
        } else {
            // Before any upload, the end label shows the recording limit, "30:00".
            endTextView!!.text = recordDuration.toString() + ":" + "00"
        }

        // 设置录制控件
        timeProgressBar = findViewById(R.id.time_progressBar) as ProgressBar
        // One progress unit per second, so the bar fills at 1800 during recording.
        // showPlayAudioPermission later resets the maximum to the length of the audio.
        timeProgressBar!!.max = recordDuration * 60

        playButton = findViewById(R.id.btn_play) as ImageButton
        playButton!!.setOnClickListener(this)
        playButton!!.isEnabled = false
        playButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_play_disable))
        // With isPlayIdle set to true, the next play click starts playback.
        isPlayIdle = true

        recordButton = findViewById(R.id.btn_record) as ImageButton
        recordButton!!.setOnClickListener(this)
        recordButton!!.isEnabled = true
        isRecordIdle = true
        isRecordFinished = false

        finishButton = findViewById(R.id.btn_finish) as Button
        finishButton!!.setOnClickListener(this)
        // Finish stays disabled until a recording is paused or reaches the limit, or until
        // playback stops on audio that has not been uploaded.
        finishButton!!.isEnabled = false

        // 判断是否上传成功
        changeUIAfterUploadFinished()

        // tablayout
        setupTabLayout()

        // webview
        setupWebViewPage()

        // pdf
        setupPdfPage()
    }

    /**
     * Builds a two-tab switch between the structured H5 view and the paged report. The listener
     * only toggles visibility.
     */
    private fun setupTabLayout() {
        for (i in mTitles.indices) {
            mTabEntities.add(TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]))
        }

        mTabLayout = findViewById(R.id.report_tabLayout) as CommonTabLayout

        mTabLayout!!.tabData = mTabEntities

        mTabLayout!!.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                if (position == 0) {
                    // 数据结构化
                    h5WebView!!.visibility = View.VISIBLE
                    viewPager!!.visibility = View.GONE
                    extensiblePageIndicator!!.visibility = View.GONE
                } else {
                    // 原始报告
                    viewPager!!.visibility = View.VISIBLE
                    extensiblePageIndicator!!.visibility = View.VISIBLE
                    h5WebView!!.visibility = View.GONE
                }
            }

            override fun onTabReselect(position: Int) {

            }
        })
        // The tab bar appears only when the source has both a PDF and structured data. With only
        // one of them there is nothing to switch, so the bar is hidden and the visibility set in
        // setupWebViewPage and setupPdfPage decides what shows.
        if (!sourceResponse!!.hasPdf || !sourceResponse!!.hasStructure) {
            mTabLayout!!.visibility = View.GONE
        } else {
            mTabLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Configures the bridge web view, loads reportURL and registers the two JavaScript handlers.
     * At the end it shows the view only when structured data exists.
     */
    private fun setupWebViewPage() {
        h5WebView = findViewById(R.id.h5_webView) as WVJBWebView
        h5WebView!!.visibility = View.VISIBLE

        val settings = h5WebView!!.getSettings()
        val userAgent = settings.userAgentString
        // The contains check stops the app marker and version from being appended a second time
        // when the user agent already carries them.
        if (!userAgent.contains("com.jalnenix.shanzhen")) {
            settings.userAgentString = settings.userAgentString + " " + "com.jalnenix.shanzhen" + " " + SZDeviceUtil.appVersion
        }
        settings.setLoadWithOverviewMode(true)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.setSupportZoom(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setGeolocationEnabled(true)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true

        // The client decides which links stay in this view; see SZWebViewClient.
        h5WebView!!.setWebViewClient(SZWebViewClient(h5WebView!!))

        h5WebView!!.loadUrl(reportURL)

        // The handlers are registered by name right after loadUrl starts; the page calls them as
        // "configSessionAction" and "configAppAction".
        configSessionAction()
        configAppAction()

        // Overrides the VISIBLE set above. With no structured data the web view stays hidden even
        // though the page was loaded.
        if (sourceResponse!!.hasStructure) {
            h5WebView!!.visibility = View.VISIBLE
        } else {
            h5WebView!!.visibility = View.GONE
        }
    }

    /**
     * Builds the page list, attaches it through SZReportDetailAdapter with one offscreen page,
     * links the page indicator, and shows both only when the source has a PDF.
     */
    private fun setupPdfPage() {
        viewPager = findViewById(R.id.report_viewpager) as SZReportViewPager
        extensiblePageIndicator = findViewById(R.id.flexibleIndicator) as ExtensiblePageIndicator

        val list = ArrayList<Fragment>()

        if (isExamConsult == 1) {
            // For consult reports, index 0 is the custom questionnaire fragment, so report pages
            // start at index 1.
            list.add(restoredPage(list.size) ?: SZCustomDetailFragment.newInstance(examOrderCode!!))
        }

        val pageNumber = reportPages
        if (!pageNumber.isNullOrEmpty()) {
            // When present, reportPages must parse as a whole number. If it is null or empty, the
            // loop is skipped and only the optional custom page remains.
            val pages = Integer.parseInt(pageNumber)
            // 为每页报告创建Fragment
            for (i in 0..pages - 1) {
                val request = SZReportPageRequest()
                request.f = reportCode
                request.sign = reportSignature
                request.examOrderCode = examOrderCode
                request.isExamConsult = isExamConsult
                // Receives the loop index plus one, so pages are counted from 1 in the request.
                // For reportPages "3" with isExamConsult 1, the list holds the custom fragment at
                // 0 and report fragments at 1, 2 and 3.
                request.n = (i + 1).toString()
                // Each slot reuses a restored fragment at the same index when one exists, so after
                // recreation the list matches the fragments the pager restored.
                list.add(restoredPage(list.size) ?: SZReportDetailFragment.newInstance(request))
            }
        }

        reportDetailAdapter = SZReportDetailAdapter(supportFragmentManager, list)

        viewPager!!.visibility = View.VISIBLE
        viewPager!!.setAdapter(reportDetailAdapter)
        viewPager!!.addOnPageChangeListener(MyOnPageChangeListener())
        // Keeps one page on each side of the current page alive.
        viewPager!!.offscreenPageLimit = 1
        extensiblePageIndicator!!.visibility = View.VISIBLE
        extensiblePageIndicator!!.initViewPager(viewPager)


        if (sourceResponse!!.hasPdf) {
            viewPager!!.visibility = View.VISIBLE
            extensiblePageIndicator!!.visibility = View.VISIBLE
        } else {
            viewPager!!.visibility = View.GONE
            extensiblePageIndicator!!.visibility = View.GONE
        }

    }

    /**
     * The fragment the manager restored at this pager index after the activity was recreated, or
     * null. The pager shows that one (FragmentPagerAdapter finds it by this tag), so the list must
     * hold it too.
     */
    private fun restoredPage(index: Int): Fragment? {
        // For index 2 the tag is "android:switcher:", the pager id, ":" and 2 joined together, so
        // it matches the position in the list built by setupPdfPage.
        return supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.report_viewpager + ":" + index)
    }

    // 打开新的H5界面
    private fun openHybridPage(h5URL: String): Boolean {
        // Opens the URL in SZHybridActivity for a result and returns true.
        // shouldOverrideUrlLoading passes that true back, which tells the web view not to load the
        // URL itself.
        var intent = Intent()
        intent.putExtra("h5URL", h5URL)
        intent.setClass(this, SZHybridActivity::class.java)
        SZLaunchUtil.launchActivityForResult(this ,intent, SZHybridActivity.HYBRID_REQUEST_CODE)
        return true
    }

    private fun configSessionAction() {
        h5WebView!!.registerHandler("configSessionAction", SZReportRecorderActivityConfigSessionAction)
    }

    private fun configAppAction() {
        h5WebView!!.registerHandler("configAppAction", SZReportRecorderActivityConfigAppAction)
    }

    /**
     * Acts only when isUploadFinished is true; otherwise the states set by setupContent stay.
     * After an upload the audio can only be replayed: record is hidden, and finish is disabled and
     * labelled as submitted.
     */
    fun changeUIAfterUploadFinished() {
        if (isUploadFinished) {
            playButton!!.isEnabled = true
            playButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_play_start))

            recordButton!!.visibility = View.GONE

            finishButton!!.isEnabled = false

            finishButton!!.text = "报告解读已提交"
        }
    }

    /**
     * Play and record each toggle on their idle flag. When idle, they check permissions and start;
     * otherwise they pause and restore the other buttons. The start methods disable the other
     * button, so one of these clicks cannot start both at once.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.btn_play -> { // 播放按钮
                if (isPlayIdle) {
                    val permissionList = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

                    val read = ActivityCompat.checkSelfPermission(this, permissionList[0])
                    val write = ActivityCompat.checkSelfPermission(this, permissionList[1])
                    val audio = ActivityCompat.checkSelfPermission(this, permissionList[2])

                    if (PackageManager.PERMISSION_GRANTED == write &&
                            PackageManager.PERMISSION_GRANTED == read &&
                            PackageManager.PERMISSION_GRANTED == audio) {
                        showPlayAudioPermission()
                    } else {
                        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~").setPositiveButton("知道了") { dialog, which -> requestPermissions(permissionList, PLAY_PERMISSION_REQUEST_CODE) }.show()
                    }
                } else {

                    // Pausing playback. The timer is cancelled so no further tick reads the
                    // player. The player itself is kept, so the next play click calls start on the
                    // same instance instead of creating a new one.
                    isPlayIdle = true

                    playButton!!.isEnabled = true
                    // Finish is offered again only while the audio has not been submitted.
                    if (isUploadFinished) {
                        finishButton!!.isEnabled = false
                    } else {
                        finishButton!!.isEnabled = true
                    }

                    playButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_play_start))
                    // After the 30 minute limit, the record button stays disabled, so pausing
                    // playback does not reopen recording.
                    if (isRecordFinished) {
                        recordButton!!.isEnabled = false
                        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_record_disable))
                    } else {
                        recordButton!!.isEnabled = true
                        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_record_start))
                    }

                    amrAudioPlayer!!.pause()

                    if (playTimer != null) {
                        playTimer!!.cancel()
                        playTimer = null
                    }
                }
            }
            R.id.btn_record -> { // 录制按钮
                // The same permission gate as play, but with RECORD_PERMISSION_REQUEST_CODE, so a
                // granted result goes to showRecordAudioPermission.
                if (isRecordIdle) {
                    val permissionList = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

                    val read = ActivityCompat.checkSelfPermission(this, permissionList[0])
                    val write = ActivityCompat.checkSelfPermission(this, permissionList[1])
                    val audio = ActivityCompat.checkSelfPermission(this, permissionList[2])

                    if (PackageManager.PERMISSION_GRANTED == write &&
                            PackageManager.PERMISSION_GRANTED == read &&
                            PackageManager.PERMISSION_GRANTED == audio) {
                        showRecordAudioPermission()
                    } else {
                        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~").setPositiveButton("知道了") { dialog, which -> requestPermissions(permissionList, RECORD_PERMISSION_REQUEST_CODE) }.show()
                    }
                } else {

                    // Pausing a recording enables all three buttons: play to check it, record to
                    // continue, finish to submit. recordCounter is kept so the count resumes.
                    isRecordIdle = true

                    playButton!!.isEnabled = true
                    recordButton!!.isEnabled = true
                    finishButton!!.isEnabled = true

                    playButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_play_start))
                    recordButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.btn_record_start))

                    // The recorder is paused, not stopped, so a later record click calls start
                    // again on the same instance.
                    amrAudioRecorder!!.pause()

                    if (recordTimer != null) {
                        recordTimer!!.cancel()
                        recordTimer = null
                    }
                }
            }
            // Resets the progress display, shows the recorded length as the end time, then checks
            // the file size. A recordCounter of 65 shows "1:05".
            R.id.btn_finish -> { // 结束按钮
                // 将时间进度条归零
                timeProgressBar!!.progress = 0
                startTextView!!.text = "0:00"

                // 更新结束时间文本框 以及 计数器
                val minuteStr = (recordCounter / 60).toString()
                val secondStr = (recordCounter % 60).toString()

                endTextView!!.text = minuteStr + ":" + (if (recordCounter % 60 < 10) "0" + secondStr else secondStr)

                // amrFileUtils is created only in showWriteExternalStoragePermission, so this
                // click needs the storage grant path to have run. The path is derived from
                // examOrderCode.
                val filePath = amrFileUtils!!.getFilePath(examOrderCode)
                val file = File(filePath)
                // A file of 10000 bytes or less is treated as a failed recording, and only
                // re-record or playback is offered. Larger files can be submitted.
                if (file.length() > 10000) {
                    // Re-record puts the screen back to its start state: counter at 0, limit flag
                    // cleared, "30:00" end label, temp files deleted, and the old recorder
                    // stopped, released and replaced with a new one.
                    SZAlertWidget(this).builder().setTitle("温馨提示").setMessage("确认完成报告解读录制？").setNegativeButton("重录") { dialog, which ->
                        playButton!!.isEnabled = false
                        recordButton!!.isEnabled = true
                        finishButton!!.isEnabled = false

                        playButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_play_disable))
                        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_start))

                        // 将计数器归零
                        recordCounter = 0
                        isRecordFinished = false
                        endTextView!!.text = recordDuration.toString() + ":" + "00"

                        // 停止录音 删除原音频文件
                        SZFileUtil.deleteAllTempFile()

                        amrAudioRecorder!!.stop()
                        amrAudioRecorder!!.release()
                        amrAudioRecorder = AmrAudioRecorder()
                    }.setPositiveButton("提交") { dialog, which -> requestUploadAudioFileService() }.show()
                } else {
                    // The same re-record reset as in the submit dialog. The positive button only
                    // closes the dialog, leaving the doctor free to use the play button.
                    SZAlertWidget(this).builder().setTitle("抱歉").setMessage("音频录制内容出现问题，请先进行播放验证或重新录制～").setNegativeButton("重录") { dialog, which ->
                        playButton!!.isEnabled = false
                        recordButton!!.isEnabled = true
                        finishButton!!.isEnabled = false

                        playButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_play_disable))
                        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_start))

                        // 将计数器归零
                        recordCounter = 0
                        isRecordFinished = false
                        endTextView!!.text = recordDuration.toString() + ":" + "00"

                        // 停止录音 删除原音频文件
                        SZFileUtil.deleteAllTempFile()

                        amrAudioRecorder!!.stop()
                        amrAudioRecorder!!.release()
                        amrAudioRecorder = AmrAudioRecorder()
                    }.setPositiveButton("去播放") { dialog, which ->

                    }.show()
                }
            }

            // Shows reportAssessWarning. setupContent sets up this click only for assessment class
            // 2.
            R.id.note_textview -> {
                SZAlertWidget(this).builder().setTitle("风险解读注意事项").setMessage(reportAssessWarning).setPositiveButton("知道了") { dialog, which ->

                }.show()
            }
        }
    }

    /**
     * Packs the recorded seconds, the local file path, doctorCode and serviceOrderCode into a
     * bean. It then builds the upload service object with this activity and the bean and starts
     * it.
     */
    private fun requestUploadAudioFileService() {
        val request = SZReportRecordRequest()
        // The duration is the counter in whole seconds, for example "65" for a 1:05 recording,
        // rather than a length read from the file.
        request.audioDuration = recordCounter.toString()
        request.filePath = amrFileUtils!!.getFilePath(examOrderCode)
        request.doctorCode = doctorCode
        request.orderCode = serviceOrderCode

        val bean = SZCommonBean()
        bean.reportRecordRequest = request

        SZReportRecorderActivityRequestUploadAudioFileService(this, bean, SZCommonServiceEnum.uploadAudioFile, this, bean).start()
    }

    /**
     * Runs on the Timer's background thread, so it only posts what = 1 to handler, which does the
     * UI work on the main thread.
     */
    inner class RecordTask : TimerTask() {
        override fun run() {

            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views. what 1 is a recording tick and what 2 is a playback tick.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {

                    // Each tick adds one second. Going from 59 to 60 changes the label from "0:59"
                    // to "1:00".
                    recordCounter++
                    val minuteStr = (recordCounter / 60).toString()
                    val secondStr = (recordCounter % 60).toString()

                    startTextView!!.text = minuteStr + ":" + (if (recordCounter % 60 < 10) "0" + secondStr else secondStr)

                    timeProgressBar!!.progress = recordCounter

                    Log.d(TAG, "进度值：" + recordCounter.toString())
                    // Recording stops by itself at 1800 seconds. isRecordFinished then keeps the
                    // record button disabled until a re-record.
                    if (recordCounter == recordDuration * 60) {
                        // At 1800 the limit is reached. The flag makes later playback pauses and
                        // playback ends keep record disabled, and the recorder is stopped rather
                        // than paused.
                        isRecordFinished = true

                        timeProgressBar!!.progress = 0
                        startTextView!!.text = "0:00"

                        // 停止计时器
                        if (recordTimer != null) {
                            recordTimer!!.cancel()
                            recordTimer = null
                        }

                        isRecordIdle = true

                        playButton!!.isEnabled = true
                        recordButton!!.isEnabled = false
                        finishButton!!.isEnabled = true

                        playButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_play_start))
                        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_disable))

                        amrAudioRecorder!!.stop()
                    }
                }
                2 -> {
                    // 更新时间
                    val minuteStr = (amrAudioPlayer!!.getCurrentTime() / 60).toString()
                    val secondStr = (amrAudioPlayer!!.getCurrentTime() % 60).toString()

                    startTextView!!.text = minuteStr + ":" + (if (amrAudioPlayer!!.getCurrentTime() % 60 < 10) "0" + secondStr else secondStr)

                    timeProgressBar!!.progress = amrAudioPlayer!!.getCurrentTime()

                    Log.d(TAG, "进度值：" + amrAudioPlayer!!.getCurrentTime().toString())
                    // Playback counts as ended only when the current time equals the duration. The
                    // buttons are then restored as for a pause, the display is reset, and the
                    // player is stopped and set to null, so the next play click creates a new one.
                    if (amrAudioPlayer!!.getCurrentTime() == amrAudioPlayer!!.getDuration()) {
                        // 停止计时器
                        if (playTimer != null) {
                            playTimer!!.cancel()
                            playTimer = null
                        }

                        isPlayIdle = true

                        playButton!!.isEnabled = true

                        playButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_play_start))
                        if (isRecordFinished) {
                            recordButton!!.isEnabled = false
                            recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_disable))
                        } else {
                            recordButton!!.isEnabled = true
                            recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_start))
                        }
                        if (isUploadFinished) {
                            finishButton!!.isEnabled = false
                        } else {
                            finishButton!!.isEnabled = true
                        }

                        timeProgressBar!!.progress = 0
                        startTextView!!.text = "0:00"

                        // 释放播放
                        if (amrAudioPlayer != null) {
                            amrAudioPlayer!!.stop()
                            amrAudioPlayer = null
                        }
                    }
                }
            }

            super.handleMessage(msg)
        }
    }

    /**
     * Works like RecordTask but posts what = 2, the playback tick.
     */
    inner class PlayTask : TimerTask() {
        override fun run() {
            val message = Message()
            message.what = 2
            handler.sendMessage(message)
        }
    }

    /**
     * Only onPageSelected does work; it loads content for the newly selected page.
     */
    inner class MyOnPageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {

            // Ignores positions beyond the adapter's count.
            if (position < reportDetailAdapter!!.getCount()) {

                viewPager!!.currentItem = position
                // The offset depends on the consult page. With one, position 0 asks the
                // questionnaire fragment to load and report positions are passed unchanged,
                // because the custom page already uses index 0. Without one, position 0 is report
                // page 1, so position + 1 is passed. For position 2, a consult report passes 2 and
                // a plain report passes 3.
                if (isExamConsult == 1) {
                    if (position == 0) {
                    (reportDetailAdapter!!.getItem(position) as SZCustomDetailFragment).requestQuestionnaireService()
                } else {
                    (reportDetailAdapter!!.getItem(position) as SZReportDetailFragment).setImage(position)
                    }
                 }
                else {
                    (reportDetailAdapter!!.getItem(position) as SZReportDetailFragment).setImage(position + 1)
                }

            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

    }

    /**
     * Keeps reportURL and most links in this web view, and sends links that contain the fixed API
     * prefix to a new hybrid page.
     */
    inner class SZWebViewClient(webView: WVJBWebView)  : WVJBWebViewClient(webView){
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Checked first, so the report page itself loads here even if its URL contains the
            // prefix.
            if (url == reportURL)
            {
                return super.shouldOverrideUrlLoading(view, url)
            } else if (url!!.contains("https://api.example")) {
                return openHybridPage(url)
            } else {
               return super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    //   麦克风权限
    @TargetApi(Build.VERSION_CODES.M)
    internal fun showRecordAudioPermission() {

        // Starts or resumes recording. It marks recording as running, disables play and finish,
        // shows the pause icon, starts the recorder on the examOrderCode file, and schedules
        // RecordTask every second after a one second delay.
        isRecordIdle = false

        playButton!!.isEnabled = false
        recordButton!!.isEnabled = true
        finishButton!!.isEnabled = false

        playButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_play_disable))
        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_pause))

        // Restores the 1800 second maximum, because playback may have changed it to the audio
        // length.
        timeProgressBar!!.max = recordDuration * 60

        amrAudioRecorder!!.start(examOrderCode)
        // Releasing and dropping the player forces the next playback to open a new player on the
        // newly recorded audio.
        amrAudioPlayer?.release()
        amrAudioPlayer = null

        // A daemon Timer does not keep the process alive. Its ticks reach the UI only through
        // handler.
        recordTimer = Timer(true)
        recordTimer!!.schedule(RecordTask(), 1000, 1000)

        endTextView!!.text = recordDuration.toString() + ":" + "00"
    }

    /**
     * Shown before a repeated permission request. Tapping the button calls proceed on the
     * PermissionRequest to continue.
     */
    @TargetApi(Build.VERSION_CODES.M)
    internal fun showRecordAudioRationale(request: PermissionRequest) {
        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("医生语音解读需要您允许麦克风权限来进行服务。").setPositiveButton("知道了") { dialog, which -> request.proceed() }.show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showRecordAudioDenied() {
        // Only informs the user; no recording starts.
        Toast.makeText(this, "拒绝麦克风授权", Toast.LENGTH_SHORT).show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showRecordAudioNeverAskAgain() {
        // Points the user to the system settings, because the permission can no longer be
        // requested from the app.
        SZAlertWidget(this).builder().setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"示例应用\"-\"权限\"中打开麦克风权限。").setPositiveButton("知道了") { dialog, which -> }.show()
    }

    //  读取权限
    @TargetApi(Build.VERSION_CODES.M)
    internal fun showPlayAudioPermission() {

        // Starts or resumes playback. It disables record and finish, creates a player for
        // examOrderCode only when none was kept from a pause, starts it, and schedules PlayTask
        // every second.
        isPlayIdle = false

        playButton!!.isEnabled = true
        recordButton!!.isEnabled = false
        finishButton!!.isEnabled = false

        playButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_play_pause))
        recordButton!!.setImageDrawable(ContextCompat.getDrawable(this@SZReportRecorderActivity, R.mipmap.btn_record_disable))

        if (amrAudioPlayer == null) {
            amrAudioPlayer = AmrAudioPlayer(examOrderCode)
        }

        amrAudioPlayer!!.start()

        playTimer = Timer(true)
        playTimer!!.schedule(PlayTask(), 1000, 1000)

        // 更新播放时间
        var minuteStr = (amrAudioPlayer!!.getCurrentTime() / 60).toString()
        var secondStr = (amrAudioPlayer!!.getCurrentTime() % 60).toString()
        startTextView!!.text = minuteStr + ":" + (if (amrAudioPlayer!!.getCurrentTime() % 60 < 10) "0" + secondStr else secondStr)

        // For a duration of 125, minutes is 2 and seconds is 5, so the end label reads "2:05" and
        // the bar maximum is 2*60+5 = 125, matching the ticks.
        val minutes = amrAudioPlayer!!.getDuration() / 60
        val seconds = amrAudioPlayer!!.getDuration() % 60
        minuteStr = minutes.toString()
        secondStr = seconds.toString()
        endTextView!!.text = minuteStr + ":" + (if (seconds < 10) "0" + secondStr else secondStr)

        timeProgressBar!!.max = (minutes * 60 + seconds)

        timeProgressBar!!.progress = amrAudioPlayer!!.getCurrentTime()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showPlayAudioRationale(request: PermissionRequest) {
        // Same flow as the record rationale: the button calls proceed to continue the request.
        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("医生语音解读需要您允许读取权限来进行服务。").setPositiveButton("知道了") { dialog, which -> request.proceed() }.show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showPlayAudioDenied() {
        Toast.makeText(this, "拒绝读取授权", Toast.LENGTH_SHORT).show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showPlayAudioNeverAskAgain() {
        SZAlertWidget(this).builder().setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"示例应用\"-\"权限\"中打开读取权限。").setPositiveButton("知道了") { dialog, which -> }.show()
    }

    //   存储权限
    @TargetApi(Build.VERSION_CODES.M)
    internal fun showWriteExternalStoragePermission() {
        // Creates the file helper that finish and upload use later, then downloads the existing
        // audio from amrAudioURL for examOrderCode. It runs on every grant of the storage request,
        // as well as directly from onCreate.
        amrFileUtils = AmrFileUtils(1)
        amrFileUtils!!.downloadAmrAudioFile(amrAudioURL, examOrderCode)
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showWriteExternalStorageRationale(request: PermissionRequest) {
        // Same flow as the other rationales: the button calls proceed to continue the request.
        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("医生语音解读需要您允许存储权限来进行服务。").setPositiveButton("知道了") { dialog, which -> request.proceed() }.show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showWriteExternalStorageDenied() {
        Toast.makeText(this, "拒绝存储授权", Toast.LENGTH_SHORT).show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun showWriteExternalStorageNeverAskAgain() {
        SZAlertWidget(this).builder().setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"示例应用\"-\"权限\"中打开存储权限。").setPositiveButton("知道了") { dialog, which -> }.show()
    }

    /**
     * Acts only when the result holds at least three entries and the first three are all granted.
     * Otherwise nothing starts, and the user has to click again. The request code picks which
     * start method runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 请求被中断时结果数组可能为空
        if (grantResults.size >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            // Record, play and storage each have their own code, so a grant resumes exactly the
            // action that asked for it.
            if (requestCode == RECORD_PERMISSION_REQUEST_CODE) {
                showRecordAudioPermission()
            } else if (requestCode == PLAY_PERMISSION_REQUEST_CODE) {
                showPlayAudioPermission()
            } else if (requestCode == WRITE_PERMISSION_REQUEST_CODE) {
                showWriteExternalStoragePermission()
            }
        }
    }

    companion object {

        /**
         * Tag for the progress logs written on every timer tick.
         */
        const val TAG = "SZReportRecorder"

        /**
         * 申请麦克风和存储权限的请求码
         */
        val RECORD_PERMISSION_REQUEST_CODE = 1001
        /**
         * Distinct values keep the routing in onRequestPermissionsResult apart: record uses 1001,
         * play 2001, storage 3001.
         */
        val PLAY_PERMISSION_REQUEST_CODE = 2001
        val WRITE_PERMISSION_REQUEST_CODE = 3001
    }

}
