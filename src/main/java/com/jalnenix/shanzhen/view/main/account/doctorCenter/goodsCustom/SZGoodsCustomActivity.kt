/*
 * Runs a screen where a doctor reads one order's question, optionally picks add-on items, and then
 * answers by text or by recorded audio, or declines the order. onCreate takes the order and doctor
 * codes from the intent and fetches the question detail. The success callback stores that response
 * on the adapter and uses answerInfo.szStatus to choose which controls appear and which answer
 * type the adapter renders. Chosen add-ons pass a mutex check before the chat bar appears, and
 * each answer upload sends the adapter's recommendList with either a text body or a recorded file
 * path. Permission results come back by request code and lead either to the recorder or to
 * downloading a stored voice answer.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom

import android.Manifest
import android.annotation.SuppressLint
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
import com.jalnenix.shanzhen.service.business.model.request.SZAdditiveMutexRequest
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.request.SZWenDaAnswerRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse
import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveMutexResponse
import com.jalnenix.shanzhen.service.business.model.response.SZQuestionDetailResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter.SZGoodsCustomAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.fragment.SZAdditiveItemView
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.fragment.SZAudioRecordView

import ezy.ui.view.BadgeButton

import java.util.ArrayList

import permissions.dispatcher.PermissionRequest

/**
 * Registers itself as the listener for the chat bar, the toolbar and bottom buttons, the adapter
 * callback and list item clicks, so every UI event on this screen arrives at this one object and
 * changes the shared adapter state.
 */
class SZGoodsCustomActivity : SZBaseActivity(), SZChatBarAudioLayout.OnOperationListener, View.OnClickListener, SZGoodsCustomAdapter.AdapterCallback, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private lateinit var toolbarTitleView: TextView
    lateinit var mListView: ListView
    lateinit var mAdapter: SZGoodsCustomAdapter
    lateinit var refuseBtn: BadgeButton
    lateinit var chatBarAudioLayout: SZChatBarAudioLayout
    lateinit var noAdditiveBtn: TextView
    lateinit var additiveBtn: TextView

    /**
     * Assigned only in showAdditiveView. requestAdditiveMutexService dismisses it on success, so
     * the mutex check may run only after that dialog has been built.
     */
    lateinit var additiveItemView: SZAdditiveItemView

    /**
     * Assigned only in showRecordAudioPermission. requestUploadAudioAnswerService dismisses it and
     * reads its duration, so an audio upload depends on the recorder having been shown first.
     */
    lateinit var audioRecordView: SZAudioRecordView

    /**
     * Read from the "orderCode" extra and may be null when the extra is missing.
     * showRecordAudioPermission and showAdditiveView force-unwrap it.
     */
    var orderCode: String? = null
    private var doctorCode: String? = null
    private var refuseURL: String? = null

    private lateinit var amrFileUtils: AmrFileUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szgoods_custom)

        doctorCode = intent.getStringExtra("doctorCode")
        orderCode = intent.getStringExtra("orderCode")
        refuseURL = intent.getStringExtra("refuseURL")

        // 初始化mListView
        mListView = findViewById(R.id.content_listView)
        mListView.setOnItemClickListener(this)
        mListView.setOnItemLongClickListener(this)

        // 初始化chatBarAudioLayout
        chatBarAudioLayout = findViewById(R.id.chatbarLayout)
        chatBarAudioLayout.setOnOperationListener(this)
        // The chat bar and both add-on buttons start hidden. They stay hidden until the detail
        // response arrives and its status reveals them.
        chatBarAudioLayout.visibility = View.GONE

        // 初始化noAdditiveBtn
        noAdditiveBtn = findViewById(R.id.noaddtitive_textView)
        noAdditiveBtn.setOnClickListener(this)
        noAdditiveBtn.visibility = View.GONE

        // 初始化additiveBtn
        additiveBtn = findViewById(R.id.addittive_textView)
        additiveBtn.setOnClickListener(this)
        additiveBtn.visibility = View.GONE

        // 初始化mAdapter
        mAdapter = SZGoodsCustomAdapter(this, this)
        // The adapter starts in AnswerType.None, but the list is given this adapter only at the
        // end of the detail success callback.
        mAdapter.orderCode = orderCode
        mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.None

        // 初始化mAdapter数据
        requestQuestionDetailService()

        // This instance is shared: requestUploadAudioAnswerService takes its upload path from
        // getFilePath(orderCode), and showWriteExternalStoragePermission uses it to download a
        // stored voice answer.
        amrFileUtils = AmrFileUtils(1)

        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val result1 = ActivityCompat.checkSelfPermission(this, permissions[0])
        val result2 = ActivityCompat.checkSelfPermission(this, permissions[1])
        val result3 = ActivityCompat.checkSelfPermission(this, permissions[2])

        // If any of the three permissions is missing, the alert's confirm button requests all
        // three under WRITE_PERMISSION_REQUEST_CODE. A full grant ends in
        // showWriteExternalStoragePermission, which does nothing if the detail response has not
        // arrived yet.
        if (result1 != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED || result3 != PackageManager.PERMISSION_GRANTED) {
            val builder = SZAlertWidget(this).builder()
                    .setTitle("权限提示")
                    .setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~")
                    .setPositiveButton("知道了") { _, _ -> requestPermissions(permissions, WRITE_PERMISSION_REQUEST_CODE) }
            builder.show()

        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Recordings and downloaded answers are removed when the screen is destroyed. A later
        // visit downloads the stored voice answer again through the detail callback.
        super.onDestroy()

        // 清除音频目录
        AmrFileUtils.deleteAllAudioFiles()
        // 删除缓存
        SZFileUtil.deleteAllTempFile()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        // The toolbar button layout is inflated into the toolbar, and refuseBtn is looked up from
        // it. The detail callback changes refuseBtn's visibility, so this setup must already have
        // run by the time the response arrives.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        // 初始化左侧标题 text
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.text = "问题详情"
        // 初始化右侧按钮
        refuseBtn = toolbar.findViewById(R.id.right_bar)
        refuseBtn.setOnClickListener(this)
        refuseBtn.text = "拒单"
        // The decline button stays hidden until the status shows an order that can still be
        // answered. The answered and declined branches never show it again.
        refuseBtn.visibility = View.GONE

        toolbar.setNavigationOnClickListener { finish() }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This screen closes only when the decline screen, started under REFUSE_REQUEST_CODE,
        // reports REFUSE_RESULT_CODE. Backing out of the decline screen leaves this order open.
        if (requestCode == REFUSE_REQUEST_CODE && resultCode == SZDeclineOrderActivity.REFUSE_RESULT_CODE) {
            finish()
        }
        Log.d("result", "onActivityResult")
    }

    /**
     * SZChatBarAudioLayout Delegate Method
     */
    override fun clickedAudioRecordButtonAction() {
        // clickedAudioRecordButtonAction
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val result1 = ActivityCompat.checkSelfPermission(this, permissions[0])
        val result2 = ActivityCompat.checkSelfPermission(this, permissions[1])
        val result3 = ActivityCompat.checkSelfPermission(this, permissions[2])

        // With all three permissions already held, the recorder opens directly. Otherwise the
        // alert explains why and then requests them, and a full grant opens the recorder.
        if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED) {
            showRecordAudioPermission()
        }
        else {
            val builder = SZAlertWidget(this).builder()
                    .setTitle("权限提示")
                    .setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~")
                    .setPositiveButton("知道了") { _, _ -> requestPermissions(permissions, RECORD_PERMISSION_REQUEST_CODE) }
            builder.show()
        }
    }

    override fun clickedSendButtonAction(textAnswer: String) {
        // clickedSendButtonAction
        val builder = SZAlertWidget(this).builder()
                .setTitle("是否确认提交回答和推荐结果")
                .setMessage(textAnswer)
                .setNegativeButton("再等等") { _, _ -> }
                .setPositiveButton("是") { _, _ -> requestUploadTextAnswerService(textAnswer) }
        builder.show()
    }

    /**
     * Network Method
     */
    private fun requestQuestionDetailService() {
        // The detail request is keyed only by orderCode. With a null orderCode the request is
        // still sent with that null value.
        val request = SZCommonRequest()
        request.orderCode = orderCode

        val serviceParams = SZCommonBean()
        serviceParams.commonRequest = request

        object: SZNetwork(SZCommonServiceEnum.wendaDetail, this, serviceParams) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")

                // 初始化mAdapter数据Item
                mAdapter.response = result as SZQuestionDetailResponse

                // 刷新UI
                if (mAdapter.response!!.answerInfo.szStatus == "0" || mAdapter.response!!.answerInfo.szStatus == "2") {
                    mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.None
                    refuseBtn.visibility = View.VISIBLE
                    noAdditiveBtn.visibility = View.VISIBLE
                    additiveBtn.visibility = View.VISIBLE
                }
                else if (mAdapter.response!!.answerInfo.szStatus == "1" || mAdapter.response!!.answerInfo.szStatus == "3") {
                    // 已解答
                    // Audio
                    if (mAdapter.response!!.answerInfo.voiceAnswerFilePath.isNotEmpty() && mAdapter.response!!.answerInfo.voiceAnswerFilePath != " ") {
                        mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.Audio
                        mAdapter.answerTime = mAdapter.response!!.answerInfo.answerTime
                        mAdapter.answerDuration = mAdapter.response!!.answerInfo.answerVoiceLength.toInt()

                        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                        val result1 = ActivityCompat.checkSelfPermission(this@SZGoodsCustomActivity, permissions[0])
                        val result2 = ActivityCompat.checkSelfPermission(this@SZGoodsCustomActivity, permissions[1])
                        val result3 = ActivityCompat.checkSelfPermission(this@SZGoodsCustomActivity, permissions[2])

                        // With all permissions held, the stored voice answer downloads at once.
                        // Otherwise the request goes out under WRITE_PERMISSION_REQUEST_CODE, so a
                        // full grant returns to the same download.
                        if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED) {
                            showWriteExternalStoragePermission()
                        }
                        else {
                            val builder = SZAlertWidget(this@SZGoodsCustomActivity).builder()
                                    .setTitle("权限提示")
                                    .setMessage("医生语音解答需要您允许麦克风和存储权限来进行服务~")
                                    .setPositiveButton("知道了") { _, _ -> requestPermissions(permissions, WRITE_PERMISSION_REQUEST_CODE) }
                            builder.show()
                        }
                    }
                    // Text
                    else if (mAdapter.response!!.answerInfo.answerContent.isNotEmpty() && mAdapter.response!!.answerInfo.answerContent != " ") {
                        mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.Text
                        mAdapter.textAnswer = mAdapter.response!!.answerInfo.answerContent
                        mAdapter.answerTime = mAdapter.response!!.answerInfo.answerTime
                    }
                    noAdditiveBtn.visibility = View.GONE
                    additiveBtn.visibility = View.GONE
                    // In the answered and declined branches, no control for a new answer is
                    // visible, and refuseBtn keeps the GONE set in the toolbar setup.
                    chatBarAudioLayout.visibility = View.GONE
                }
                else {
                    // 拒单
                    mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.Refuse
                    noAdditiveBtn.visibility = View.GONE
                    additiveBtn.visibility = View.GONE
                    chatBarAudioLayout.visibility = View.GONE
                }
                // The adapter is attached here, after each successful load, so an empty or failed
                // load leaves the list without an adapter.
                mListView.adapter = mAdapter
                mAdapter.notifyDataSetChanged()
            }

            /**
             * A failure is only logged. The list stays empty and every action control stays
             * hidden, with no retry.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }
        }.start()
    }

    private fun requestUploadAudioAnswerService() {
        val request = SZWenDaAnswerRequest()
        // The answer carries the current recommendList, which already includes edits from the
        // add-on dialog and from long-press deletions. The force-unwrap requires the detail
        // response to be loaded.
        request.additiveList = mAdapter.response!!.recommendList
        // Audio and text answers use the same wendaAnswer service and differ only in which field
        // is blank: here the text, and in the text upload the file path.
        request.answerTextContent = ""
        request.filePath = amrFileUtils.getFilePath(orderCode)
        request.orderCode = orderCode

        val serviceParams = SZCommonBean()
        serviceParams.wenDaAnswerRequest = request

        object: SZNetwork(SZCommonServiceEnum.wendaAnswer, this, serviceParams) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")

                // 关闭录音视图
                audioRecordView.dismiss()

                // 刷新UI
                mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.Audio
                mAdapter.orderCode = orderCode
                // The shown duration comes from the local recorder and the time from the device
                // clock, not from a server reply.
                mAdapter.answerDuration = audioRecordView.getAudioDuration()
                mAdapter.answerTime = SZDateUtil.getCurrentTime()
                mAdapter.notifyDataSetChanged()

                // After a successful answer, the chat bar and decline button are hidden so no
                // second answer or decline can start. The add-on buttons were already hidden when
                // the chat bar appeared.
                chatBarAudioLayout.visibility = View.GONE
                refuseBtn.visibility = View.GONE
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }
        }.start()
    }

    private fun requestUploadTextAnswerService(textAnswer: String) {
        val request = SZWenDaAnswerRequest()
        request.additiveList = mAdapter.response!!.recommendList
        request.filePath = ""
        request.answerTextContent = textAnswer
        request.orderCode = orderCode

        val serviceParams = SZCommonBean()
        serviceParams.wenDaAnswerRequest = request

        object: SZNetwork(SZCommonServiceEnum.wendaAnswer, this, serviceParams) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")

                // 刷新UI
                mAdapter.textAnswer = textAnswer
                mAdapter.answerType = SZGoodsCustomAdapter.AnswerType.Text
                mAdapter.answerTime = SZDateUtil.getCurrentTime()
                mAdapter.notifyDataSetChanged()

                chatBarAudioLayout.visibility = View.GONE
                refuseBtn.visibility = View.GONE
            }

            /**
             * A failure is only logged, so the chat bar stays visible and the doctor can send
             * again.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }
        }.start()
    }

    /**
     * Checks the selected items against each other on the server before they replace the
     * recommendation list. The dialog's own list is passed in as is.
     */
    private fun requestAdditiveMutexService(additiveList: ArrayList<SZAdditiveItemResponse.Additive_Item>) {
        val request = SZAdditiveMutexRequest()
        request.goodsList = additiveList

        val serviceParams = SZCommonBean()
        serviceParams.additiveMutexRequest = request

        object: SZNetwork(SZCommonServiceEnum.additiveMutex, this, serviceParams) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")

                val response = result as SZAdditiveMutexResponse
                // An empty mutex_info means no conflict: the dialog closes, the add-on choice
                // gives way to the chat bar, and the selection becomes recommendList. A non-empty
                // value shows the conflict text, and both the dialog and recommendList stay as
                // they were.
                if (response.mutex_info.isEmpty()) {
                    // 刷新UI
                    additiveItemView.dismiss()
                    noAdditiveBtn.visibility = View.GONE
                    additiveBtn.visibility = View.GONE
                    chatBarAudioLayout.visibility = View.VISIBLE
                    mAdapter.isHasAdditiveItem = true
                    mAdapter.response!!.recommendList = additiveList
                    mAdapter.notifyDataSetChanged()
                }
                else {
                    val builder = SZAlertWidget(this@SZGoodsCustomActivity).builder()
                            .setTitle("以下加项功能重复，请重新选择")
                            .setMessage(response.mutex_info)
                            .setNegativeButton("知道了") { _, _ -> }
                    builder.show()
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }
        }.start()
    }

    /**
     * 录音授权
     */

    internal fun showRecordAudioPermission() {
        // The recording is named by orderCode, which is force-unwrapped here. The negative action
        // does nothing, and the positive one asks for confirmation before
        // requestUploadAudioAnswerService uploads the file at amrFileUtils.getFilePath(orderCode).
        audioRecordView = SZAudioRecordView(this).builder()
        audioRecordView.setAudioName(orderCode!!)
                .setNegativeButton("") { }
                .setPositiveButton("") {
                    val builder = SZAlertWidget(this@SZGoodsCustomActivity).builder()
                            .setTitle("是否确认提交回答和推荐结果")
                            .setNegativeButton("再等等") { _, _ -> }
                            .setPositiveButton("是") { _, _ -> requestUploadAudioAnswerService() }
                    builder.show()
                }
                .show()
    }

    internal fun showRecordAudioRationale(request: PermissionRequest) {
        // The PermissionRequest comes from the permissions.dispatcher library. Calling proceed
        // after the user acknowledges lets the pending permission request continue.
        val builder = SZAlertWidget(this).builder()
                .setTitle("权限提示")
                .setMessage("医生语音解答需要您允许麦克风权限来进行服务。")
                .setPositiveButton("知道了") { _, _ -> request.proceed() }
        builder.show()
    }

    internal fun showRecordAudioDenied() {
        // A denial is reported with a short toast only. Nothing else changes, so the recorder
        // stays closed.
        Toast.makeText(this, "拒绝麦克风授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showRecordAudioNeverAskAgain() {
        // For a permanent denial the system prompt can no longer appear, so the message only
        // points to the phone's permission settings.
        val builder = SZAlertWidget(this).builder()
                .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开麦克风权限。")
                .setPositiveButton("知道了") { _, _ -> }
        builder.show()
    }

    /**
     * 播放音频授权
     */

    internal fun showPlayAudioPermission() {

    }

    internal fun showPlayAudioRationale(request: PermissionRequest) {
        // Shows the storage rationale, and continues the pending library request once the user
        // acknowledges it.
        val builder = SZAlertWidget(this).builder()
                .setTitle("权限提示")
                .setMessage("医生语音解答需要您允许存储权限来进行服务。")
                .setPositiveButton("知道了") { _, _ -> request.proceed() }
        builder.show()
    }

    internal fun showPlayAudioDenied() {
        Toast.makeText(this, "拒绝存储授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showPlayAudioNeverAskAgain() {
        // Gives the same settings hint as the other never-ask handlers, here worded for storage.
        val builder = SZAlertWidget(this).builder()
                .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开存储权限。")
                .setPositiveButton("知道了") { _, _ -> }
        builder.show()
    }

    /**
     * 存储授权
     */

    internal fun showWriteExternalStoragePermission() {
        // Downloads only when the detail response exists and has a voice path that is neither
        // empty nor a single space. If the grant from onCreate arrives before the response,
        // nothing happens here, and the detail callback calls this again once permissions are
        // held.
        if (mAdapter.response != null && mAdapter.response!!.answerInfo.voiceAnswerFilePath.isNotEmpty() && mAdapter.response!!.answerInfo.voiceAnswerFilePath != " ") {
            amrFileUtils.downloadAmrAudioFile(mAdapter.response!!.answerInfo.voiceAnswerFilePath, orderCode)
        }
    }

    internal fun showWriteExternalStorageRationale(request: PermissionRequest) {
        // Explains the storage need, then lets the pending library request continue.
        val builder = SZAlertWidget(this).builder()
                .setTitle("权限提示")
                .setMessage("医生语音解答需要您允许存储权限来进行服务。")
                .setPositiveButton("知道了") { _, _ -> request.proceed() }
        builder.show()
    }

    internal fun showWriteExternalStorageDenied() {
        Toast.makeText(this, "拒绝存储授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showWriteExternalStorageNeverAskAgain() {
        // Points to settings because a permanently denied storage permission can no longer be
        // requested from this screen.
        val builder = SZAlertWidget(this).builder()
                .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开存储权限。")
                .setPositiveButton("知道了") { _, _ -> }
        builder.show()
    }

    /**
     * 授权回调
     */
    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A dismissed or interrupted request delivers fewer (or no) results.
        if (grantResults.size < 3) {
            return
        }

        // All three results must be granted, in the order the requests list them. A partial grant
        // does nothing and shows no message.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            // The record button asks under RECORD_PERMISSION_REQUEST_CODE, the other requests in
            // this class under WRITE_PERMISSION_REQUEST_CODE. Nothing asks under the play code.
            when (requestCode) {
                RECORD_PERMISSION_REQUEST_CODE -> {
                    showRecordAudioPermission()
                }
                PLAY_PERMISSION_REQUEST_CODE -> {
                    showPlayAudioPermission()
                }
                WRITE_PERMISSION_REQUEST_CODE -> {
                    showWriteExternalStoragePermission()
                }
            }
        }
    }

    /**
     * View.OnClickListener and SZGoodsCustomAdapter delegate Method
     */

    override fun onClick(v: View) {
        when (v.id) {
            R.id.right_bar -> {
                // Starts the decline screen with both codes under REFUSE_REQUEST_CODE, so that
                // onActivityResult can close this screen once the decline succeeds.
                val intent = Intent()
                intent.putExtra("orderCode", orderCode)
                intent.putExtra("doctorCode", doctorCode)
                intent.setClass(this, SZDeclineOrderActivity::class.java)
                SZLaunchUtil.launchActivityForResult(this, intent, REFUSE_REQUEST_CODE)
            }
            R.id.noaddtitive_textView -> {
                // Choosing "no add-on" opens the chat bar straight away and sets
                // isNeedAdditiveItem to 0. The long-press handler sets it back to 1 when the last
                // item is removed.
                noAdditiveBtn.visibility = View.GONE
                additiveBtn.visibility = View.GONE
                chatBarAudioLayout.visibility = View.VISIBLE
                mAdapter.isNeedAdditiveItem = 0
                mAdapter.notifyDataSetChanged()
            }
            R.id.addittive_textView -> {
                showAdditiveView()
            }
        }
    }

    /**
     * Also overrides the adapter callback, so both the bottom button and the adapter open this
     * dialog. It starts from orderCode and the current recommendList. Cancelling only refreshes
     * the list. Confirming sends a non-empty selection to the mutex check, and a null or empty
     * selection does nothing.
     */
    override fun showAdditiveView() {
        additiveItemView = SZAdditiveItemView(this).builder()
        val recommendList: ArrayList<SZAdditiveItemResponse.Additive_Item> = mAdapter.response!!.recommendList
        additiveItemView.setToken(orderCode!!, recommendList)
                .setNegativeButton { mAdapter.notifyDataSetChanged() }
                .setPositiveButton { if (mAdapter.response != null) {
                        if (additiveItemView.additiveItemList != null && additiveItemView.additiveItemList!!.size != 0) {
                            requestAdditiveMutexService(additiveItemView.additiveItemList!!)
                        }
                    }
                }
                .show()
    }

    /**
     * AdapterView Delegate Method
     */

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // Row 0 is the question and add-on rows start at position 2. With 3 recommendations,
        // positions 2 to 4 are accepted, and position 4 maps to index 2. Deletion is allowed only
        // while no answer exists, that is while answerType is None.
        if (mAdapter.response != null && mAdapter.response!!.recommendList.size >= 0 && mAdapter.answerType == SZGoodsCustomAdapter.AnswerType.None && position > 1 && position <= mAdapter.response!!.recommendList.size + 1) {
            val item = mAdapter.response!!.recommendList[position - 2]
            val builder = SZAlertWidget(this).builder()
                    .setTitle("确认删除加项")
                    .setMessage(item.goodsName)
                    .setNegativeButton("再等等") { _, _ -> }
                    .setPositiveButton("是") { _, _ -> mAdapter.response!!.recommendList.removeAt(position - 2)
                        // Removing the last item brings back the add-on choice, hides the chat bar
                        // and resets both adapter flags, so the doctor has to choose again before
                        // answering.
                        if (mAdapter.response!!.recommendList.size == 0) {
                            noAdditiveBtn.visibility = View.VISIBLE
                            additiveBtn.visibility = View.VISIBLE
                            chatBarAudioLayout.visibility = View.GONE
                            mAdapter.isHasAdditiveItem = false
                            mAdapter.isNeedAdditiveItem = 1
                        }
                        mAdapter.notifyDataSetChanged()
            }
            builder.show()
        }
        // The event is left unconsumed, but the click handler reacts only at position 0, which
        // this handler never accepts.
        return false
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Tapping row 0 switches the adapter between expanded and collapsed question. Taps are
        // ignored until the detail response has loaded.
        if (mAdapter.response != null && position == 0) {
            if (mAdapter.isOpenQuestion) {
                mAdapter.isOpenQuestion = false
            } else {
                mAdapter.isOpenQuestion = true
            }
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The request codes are distinct, so onActivityResult and onRequestPermissionsResult can tell
     * which call they answer.
     */
    companion object {
        val REFUSE_REQUEST_CODE = 1001
        val RECORD_PERMISSION_REQUEST_CODE = 1002
        val PLAY_PERMISSION_REQUEST_CODE = 1003
        val WRITE_PERMISSION_REQUEST_CODE = 1004

        const val TAG = "SZWenDaActivity"
    }
}
