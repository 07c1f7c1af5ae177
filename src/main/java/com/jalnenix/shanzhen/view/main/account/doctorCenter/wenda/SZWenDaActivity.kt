/*
 * Shows one question order's detail to a doctor and lets the doctor answer it by text or recorded
 * voice, refuse it, or open its report. onCreate reads the order and URL extras, builds the list
 * adapter and fetches the detail. The fetch callback turns answerInfo.szStatus into the adapter's
 * answerType, and that value decides whether the chat bar and refuse button show, whether a stored
 * voice answer is downloaded, and how list taps behave. Recording and voice download both check
 * storage and microphone permission together; when one is missing, a prompt asks for all three,
 * and onRequestPermissionsResult resumes the matching action by request code. A successful text or
 * audio upload switches the adapter to the answered state and hides both input controls.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.core.audio.AmrFileUtils
import com.jalnenix.shanzhen.extern.utils.SZDateUtil
import com.jalnenix.shanzhen.extern.utils.SZFileUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.chatbar.SZChatBarAudioLayout
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.request.SZWenDaAnswerRequest
import com.jalnenix.shanzhen.service.business.model.response.SZQuestionDetailResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.SZDeclineOrderActivity
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.adapter.SZWenDaAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.fragment.SZAudioRecordView
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.fragment.SZWenDaTagView

import ezy.ui.view.BadgeButton

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest

/**
 * Acts as the list's item listener, the chat bar's listener, the click listener and the adapter's
 * callback, so every callback lands in this one instance, and mAdapter is the single holder of the
 * question state they share.
 */
class SZWenDaActivity : SZBaseActivity(),
    AdapterView.OnItemClickListener, SZChatBarAudioLayout.OnOperationListener,
    View.OnClickListener, SZWenDaAdapter.AdapterCallback {

    companion object {
        /**
         * onActivityResult finishes this activity only when the decline screen returns
         * SZDeclineOrderActivity.REFUSE_RESULT_CODE under this request code.
         */
        val REFUSE_REQUEST_CODE = 1001
        /**
         * The report preview is launched for a result under this code, but onActivityResult does
         * nothing with it beyond logging.
         */
        val REPORT_REQUEST_CODE = 2001

        /**
         * onRequestPermissionsResult dispatches on these codes, and each request in this class
         * asks for the same three permissions in the same order.
         */
        val RECORD_PERMISSION_REQUEST_CODE = 1002
        val PLAY_PERMISSION_REQUEST_CODE = 1003
        val WRITE_PERMISSION_REQUEST_CODE = 1004

        private const val TAG = "SZWenDaActivity"
    }

    /**
     * Each of these is read from the launching Intent's extras and is null when that extra is
     * absent; doctorCode is only forwarded to the decline screen.
     */
    private var doctorCode: String? = null
    private var orderCode: String? = null
    private var refuseURL: String? = null
    private var reportPreviewURL: String? = null

    private lateinit var mListView: ListView
    private lateinit var chatBarAudioLayout: SZChatBarAudioLayout
    private lateinit var mAdapter: SZWenDaAdapter
    private lateinit var toolbarTitleView: TextView
    private lateinit var refuseBtn: BadgeButton

    /**
     * Assigned only when the recorder opens, and the audio upload callback reads it for dismissal
     * and duration; as a lateinit, reading it before showRecordAudioPermission has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioRecordView : SZAudioRecordView
    /**
     * Used both to find the recorded file for upload by orderCode and to download a stored voice
     * answer for the same orderCode.
     */
    private lateinit var amrFileUtils: AmrFileUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szwen_da)

        doctorCode = intent.getStringExtra("doctorCode")
        orderCode = intent.getStringExtra("orderCode")
        refuseURL = intent.getStringExtra("refuseURL")
        reportPreviewURL = intent.getStringExtra("reportPreviewURL")

        mListView = findViewById(R.id.content_listView)
        mListView.setOnItemClickListener(this)

        chatBarAudioLayout = findViewById(R.id.chatbarLayout)
        chatBarAudioLayout.setOnOperationListener(this)
        // Stays hidden until the detail response reports status "0" or "2".
        chatBarAudioLayout.setVisibility(View.GONE)

        mAdapter = SZWenDaAdapter(this, this)
        mAdapter.reportPreviewURL = reportPreviewURL
        mAdapter.orderCode = orderCode
        // Stays None until the detail arrives, and onItemClick opens the report only while the
        // type is None.
        mAdapter.answerType = SZWenDaAdapter.AnswerType.None

        // The call is asynchronous, and the adapter is attached to the list only inside its
        // success callback, so the list stays empty until then and stays empty after a failure.
        requestQuestionDetailService() // 请求问题详情

        amrFileUtils = AmrFileUtils(1)

        // The order matters: onRequestPermissionsResult reads grantResults[0], [1] and [2] in this
        // same three-entry order.
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.RECORD_AUDIO)

        // The prompt appears when any of the three permissions is not granted; with all three
        // granted, nothing is asked here.
        if( ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, permissions[2]) != PackageManager.PERMISSION_GRANTED) {

            // The button requests all three permissions under WRITE_PERMISSION_REQUEST_CODE, so a
            // full grant leads to showWriteExternalStoragePermission, which downloads only if the
            // detail has already arrived with a voice path.
            SZAlertWidget(this).builder()
                .setTitle("权限提示")
                .setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~")
                .setPositiveButton("知道了",
                    DialogInterface.OnClickListener { dialog, which ->
                        requestPermissions(permissions, WRITE_PERMISSION_REQUEST_CODE)
                    }).show()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cleanup runs on every destroy, including the finish after a completed refusal and
        // the finish from the back arrow.
        AmrFileUtils.deleteAllAudioFiles()
        SZFileUtil.deleteAllTempFile()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        // Inflates the custom title and the right-hand button into the toolbar; the button starts
        // hidden and is shown only for unanswered statuses.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.setText("问题详情")

        // The detail callback and both upload callbacks set this button's visibility, so they rely
        // on this hook having run first.
        refuseBtn = toolbar.findViewById(R.id.right_bar)
        refuseBtn.setOnClickListener(this)
        refuseBtn.setText("拒单")
        refuseBtn.setVisibility(View.GONE)

        toolbar.setNavigationOnClickListener(View.OnClickListener { finish() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a completed refusal closes this screen; cancelling the decline screen or returning
        // from the report leaves it open.
        if((requestCode == REFUSE_REQUEST_CODE) &&
                (resultCode == SZDeclineOrderActivity.REFUSE_RESULT_CODE)) {
            finish()
        }

        Log.d("result", "onActivityResult")
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A tap opens the report only while the question is unanswered, only when a non-empty URL
        // was passed, and only for the row at position 1; every other tap is ignored.
        if(mAdapter.answerType == SZWenDaAdapter.AnswerType.None) {
            if(mAdapter.reportPreviewURL != null && !mAdapter.reportPreviewURL!!.isEmpty()) {
                if(position == 1) {
                    var intent = Intent();
                    intent.putExtra("h5URL", mAdapter.reportPreviewURL);
                    intent.setClass(this, SZHybridActivity::class.java)
                    SZLaunchUtil.launchActivityForResult(this, intent, REPORT_REQUEST_CODE)
                }
            }
        }
    }

    override fun clickedAudioRecordButtonAction() {

        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.RECORD_AUDIO)

        // With everything granted the recorder opens at once. Otherwise the grant result arrives
        // under RECORD_PERMISSION_REQUEST_CODE and opens the recorder.
        if( ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, permissions[2]) == PackageManager.PERMISSION_GRANTED) {
            showRecordAudioPermission()
        } else {
            SZAlertWidget(this).builder()
                .setTitle("权限提示")
                .setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~")
                .setPositiveButton("知道了",
                    DialogInterface.OnClickListener { dialog, which ->
                        requestPermissions(permissions, RECORD_PERMISSION_REQUEST_CODE)
                    }).show()
        }
    }

    /**
     * The text answer is confirmed in a dialog that shows it. Only the positive button uploads;
     * cancel just closes the dialog and leaves the chat bar visible.
     */
    override fun clickedSendButtonAction(textAnswer: String) {
        SZAlertWidget(this).builder()
            .setTitle("您的回答")
            .setMessage(textAnswer)
            .setNegativeButton("取消",
                DialogInterface.OnClickListener { dialog, which ->

                }).setPositiveButton("提交",
                DialogInterface.OnClickListener { dialog, which ->

                    requestUploadTextAnswerService(textAnswer)
                }).show()

    }

    /**
     * Puts the tag chosen in the dialog at tagIndex in the response's tag list, then redraws; both
     * uploads later send this list. Nothing changes if the detail has not arrived. Example with 2
     * tags: tagIndex 1 replaces the second tag, and tagIndex 2 appends a third.
     */
    override fun showWenDaTagView(tagIndex: Int) {
        val tagView: SZWenDaTagView = SZWenDaTagView(this).builder()
        tagView.setNegativeButton(View.OnClickListener {

        }).setPositiveButton(View.OnClickListener {
            if(mAdapter.response != null) {
                // Copies the name and code into a fresh item, so the list never shares the
                // dialog's item instance.
                var changeTagItem = SZQuestionDetailResponse.TAG_Item()
                changeTagItem.tagName = tagView.changeTagItem.tagName
                changeTagItem.tagCode = tagView.changeTagItem.tagCode

                // An index inside the list replaces that entry, and removing before inserting
                // keeps its position; an index equal to the size appends.
                if(tagIndex < mAdapter.response!!.tagList.size) {
                    mAdapter.response!!.tagList.removeAt(tagIndex)
                    mAdapter.response!!.tagList.add(tagIndex, changeTagItem)
                } else {
                    mAdapter.response!!.tagList.add(tagIndex, changeTagItem)
                }

                mAdapter.notifyDataSetChanged()
            }

        }).show()

    }

    /**
     * Fetches the order detail by orderCode and maps answerInfo.szStatus to the screen state.
     * Status "0" or "2" gives None with the chat bar and refuse button shown. Status "1" or "3"
     * gives Audio or Text. Any other status gives Refuse.
     */
    private fun requestQuestionDetailService() {

        /** orderCode*/
        var commonRequest = SZCommonRequest()
        commonRequest.orderCode = orderCode

        var commonBean = SZCommonBean()
        commonBean.commonRequest = commonRequest


        object : SZNetwork(SZCommonServiceEnum.wendaDetail, this@SZWenDaActivity, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")
                // The cast expects the wendaDetail service to yield an SZQuestionDetailResponse,
                // and every later read goes through mAdapter.response.
                mAdapter.response = result as SZQuestionDetailResponse
                if ((mAdapter.response!!.answerInfo.szStatus == "0") ||
                    (mAdapter.response!!.answerInfo.szStatus == "2")) {
                    mAdapter.answerType = SZWenDaAdapter.AnswerType.None

                    refuseBtn.setVisibility(View.VISIBLE)
                    chatBarAudioLayout.setVisibility(View.VISIBLE)
                } else if ((mAdapter.response!!.answerInfo.szStatus == "1") ||
                    (mAdapter.response!!.answerInfo.szStatus == "3")) {

                    // Voice takes precedence over text: a path that is non-empty and not a single
                    // space selects Audio, and text is used only when there is no such path. With
                    // neither, answerType stays None, yet the chat bar is hidden and the refuse
                    // button stays hidden.
                    if(mAdapter.response!!.answerInfo.voiceAnswerFilePath.isNotEmpty() &&
                        (mAdapter.response!!.answerInfo.voiceAnswerFilePath != " ")) {
                        mAdapter.answerType = SZWenDaAdapter.AnswerType.Audio
                        mAdapter.answerTime = mAdapter.response!!.answerInfo.answerTime
                        // answerVoiceLength must be a decimal integer string, for example "12"
                        // gives 12; otherwise parseInt throws NumberFormatException.
                        mAdapter.answerDuration = Integer.parseInt(
                                mAdapter.response!!.answerInfo.answerVoiceLength)

                        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.RECORD_AUDIO)

                        if( ActivityCompat.checkSelfPermission(this@SZWenDaActivity, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this@SZWenDaActivity, permissions[1]) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this@SZWenDaActivity, permissions[2]) == PackageManager.PERMISSION_GRANTED) {
                            // Downloads the stored voice answer right away because the permissions
                            // are confirmed; in the other branch, the prompt defers the download
                            // to onRequestPermissionsResult under WRITE_PERMISSION_REQUEST_CODE.
                            showWriteExternalStoragePermission()
                        } else {
                            SZAlertWidget(this@SZWenDaActivity).builder()
                                .setTitle("权限提示")
                                .setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~")
                                .setPositiveButton("知道了",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        requestPermissions(permissions, WRITE_PERMISSION_REQUEST_CODE)
                                    }).show()
                        }

                    } else if(mAdapter.response!!.answerInfo.answerContent.isNotEmpty() &&
                        (mAdapter.response!!.answerInfo.answerContent != " ")) {
                        mAdapter.answerType = SZWenDaAdapter.AnswerType.Text
                        mAdapter.textAnswer = mAdapter.response!!.answerInfo.answerContent
                        mAdapter.answerTime = mAdapter.response!!.answerInfo.answerTime
                    }

                    chatBarAudioLayout.setVisibility(View.GONE)
                } else {
                    mAdapter.answerType = SZWenDaAdapter.AnswerType.Refuse

                    chatBarAudioLayout.setVisibility(View.GONE)
                }

                // The adapter is attached only after its state is set, so the first draw already
                // reflects the status.
                mListView.setAdapter(mAdapter)
                mAdapter.notifyDataSetChanged()

            }

            /**
             * A failure only logs: the list keeps no adapter, and the input controls stay hidden.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }


        }.start()

    }

    /**
     * Uploads the recorded file for this order with an empty text field and the current tag list.
     * It needs the detail response, because tagList is read with !!, and the recorder view opened
     * by showRecordAudioPermission.
     */
    private fun requestUploadAudioAnswerService() {

        var wenDaAnswerRequest = SZWenDaAnswerRequest()
        wenDaAnswerRequest.tagList = mAdapter.response!!.tagList
        wenDaAnswerRequest.answerTextContent = ""
        // orderCode also names the recording in showRecordAudioPermission.
        wenDaAnswerRequest.filePath = amrFileUtils.getFilePath(orderCode)
        wenDaAnswerRequest.orderCode = orderCode

        var commonBean = SZCommonBean()
        commonBean.wenDaAnswerRequest = wenDaAnswerRequest


        object : SZNetwork(SZCommonServiceEnum.wendaAnswer, this@SZWenDaActivity, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")

                // The duration is read from the recorder view after it is dismissed, and
                // answerTime is the device's current time, not a value from the server.
                audioRecordView.dismiss()
                mAdapter.answerType = SZWenDaAdapter.AnswerType.Audio
                mAdapter.orderCode = orderCode
                mAdapter.answerDuration = audioRecordView.getAudioDuration()
                mAdapter.answerTime = SZDateUtil.getCurrentTime()
                mAdapter.notifyDataSetChanged()
                chatBarAudioLayout.setVisibility(View.GONE)
                refuseBtn.setVisibility(View.GONE)
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }

        }.start()

    }

    /**
     * Sends the same request type as the audio upload, but with an empty filePath, the given text,
     * and the same tag list.
     */
    private fun requestUploadTextAnswerService(textAnswer: String) {

        var wenDaAnswerRequest = SZWenDaAnswerRequest()
        wenDaAnswerRequest.tagList = mAdapter.response!!.tagList
        wenDaAnswerRequest.filePath = ""
        wenDaAnswerRequest.answerTextContent = textAnswer
        wenDaAnswerRequest.orderCode = orderCode

        var commonBean = SZCommonBean()
        commonBean.wenDaAnswerRequest = wenDaAnswerRequest


        object : SZNetwork(SZCommonServiceEnum.wendaAnswer, this@SZWenDaActivity, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")

                // On success the answer is shown locally without fetching the detail again,
                // stamped with the device's current time.
                mAdapter.textAnswer = textAnswer
                mAdapter.answerType = SZWenDaAdapter.AnswerType.Text
                mAdapter.answerTime = SZDateUtil.getCurrentTime()
                mAdapter.notifyDataSetChanged()
                chatBarAudioLayout.setVisibility(View.GONE)
                refuseBtn.setVisibility(View.GONE)
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }

        }.start()
    }

    /**
     * Opens the recorder dialog named by orderCode, and its positive button uploads the recording.
     * orderCode!! throws if the launching Intent had no orderCode extra.
     */
    @NeedsPermission(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showRecordAudioPermission() {
        audioRecordView = SZAudioRecordView(this).builder()
        audioRecordView.setAudioName(orderCode!!)
            .setNegativeButton("", View.OnClickListener {

            }).setPositiveButton("", View.OnClickListener {
                requestUploadAudioAnswerService()
            }).show()

    }

    /**
     * request.proceed() continues the pending PermissionsDispatcher request once the user
     * dismisses the prompt.
     */
    @OnShowRationale(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showRecordAudioRationale(request : PermissionRequest) {
        SZAlertWidget(this).builder()
            .setTitle("权限提示")
            .setMessage("医生语音解答需要您允许麦克风权限来进行服务。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, which ->
                    request.proceed()
                }).show()
    }

    @OnPermissionDenied(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showRecordAudioDenied() {
        Toast.makeText(this, "拒绝麦克风授权", Toast.LENGTH_SHORT).show()
    }

    /**
     * After a permanent denial, only a hint about the system settings is shown, and the empty
     * button handler just closes it.
     */
    @OnNeverAskAgain(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showRecordAudioNeverAskAgain() {
        SZAlertWidget(this).builder()
            .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开麦克风权限。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, which ->
                }).show()
    }

    @NeedsPermission(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showPlayAudioPermission( ) {
    }

    @OnShowRationale(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showPlayAudioRationale(request : PermissionRequest) {
        SZAlertWidget(this).builder()
            .setTitle("权限提示")
            .setMessage("医生语音解答需要您允许存储权限来进行服务。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, which ->
                    request.proceed()
                }).show()
    }

    @OnPermissionDenied(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showPlayAudioDenied() {
        Toast.makeText(this, "拒绝存储授权", Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(value = [ Manifest.permission.RECORD_AUDIO ])
    internal fun showPlayAudioNeverAskAgain() {
        SZAlertWidget(this).builder()
            .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开存储权限。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, which ->
                }).show()
    }

    /**
     * Downloads the stored voice answer for this order only when the detail has arrived with a
     * non-empty path that is not a single space. It is reached from the detail callback and from a
     * full grant under WRITE_PERMISSION_REQUEST_CODE, including the grant asked for in onCreate,
     * which may arrive before the detail and then does nothing.
     */
    internal fun showWriteExternalStoragePermission( ) {

        if((mAdapter.response != null) &&
                mAdapter.response!!.answerInfo.voiceAnswerFilePath.isNotEmpty() &&
                (mAdapter.response!!.answerInfo.voiceAnswerFilePath != " ")) {
            amrFileUtils.downloadAmrAudioFile(
                mAdapter.response!!.answerInfo.voiceAnswerFilePath,
                orderCode
            )
        }
    }

    /**
     * request.proceed() resumes the given request after the prompt is acknowledged.
     */
    internal fun showWriteExternalStorageRationale(request : PermissionRequest) {
        SZAlertWidget(this).builder()
            .setTitle("权限提示")
            .setMessage("医生语音解答需要您允许存储权限来进行服务。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, which ->
                    request.proceed()
                }).show()
    }

    internal fun showWriteExternalStorageDenied() {
        Toast.makeText(this, "拒绝存储授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showWriteExternalStorageNeverAskAgain() {
        SZAlertWidget(this).builder()
            .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开存储权限。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, which ->

                }).show()
    }

    @SuppressLint("NewApi")
    override fun onRequestPermissionsResult(requestCode:Int , permissions:Array<String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // an interrupted request delivers fewer (or no) results
        if (grantResults.size < 3) {
            return
        }

        // The results follow the order of the requested array (read storage, write storage,
        // microphone), and the requested action resumes only when all three are granted.
        val isGranted0 = grantResults[0] == PackageManager.PERMISSION_GRANTED
        val isGranted1 = grantResults[1] == PackageManager.PERMISSION_GRANTED
        val isGranted2 = grantResults[2] == PackageManager.PERMISSION_GRANTED
        if (isGranted0 && isGranted1 && isGranted2) {
            // The record button asks under RECORD_PERMISSION_REQUEST_CODE, the other requests in
            // this class under WRITE_PERMISSION_REQUEST_CODE, so the play branch is never reached.
            if(requestCode == RECORD_PERMISSION_REQUEST_CODE) {
                showRecordAudioPermission()

            } else if(requestCode == PLAY_PERMISSION_REQUEST_CODE) {
                showPlayAudioPermission()

            } else if(requestCode == WRITE_PERMISSION_REQUEST_CODE) {
                showWriteExternalStoragePermission()
            }
        }
    }

    /**
     * Only the toolbar's refuse button is registered for clicks here; it passes orderCode and
     * doctorCode to the decline screen and waits for that screen's result under
     * REFUSE_REQUEST_CODE.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.right_bar -> {
                var intent = Intent();
                intent.putExtra("orderCode", orderCode);
                intent.putExtra("doctorCode", doctorCode);
                intent.setClass(this, SZDeclineOrderActivity::class.java)
                SZLaunchUtil.launchActivityForResult(this, intent, REFUSE_REQUEST_CODE)
            }
        }
    }


}
