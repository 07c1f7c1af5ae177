/*
 * Shows the consultation conversation for the order code passed in the launching intent, polls the
 * detail service every 10 seconds and lets the user reply with text or a photo. A daemon Timer
 * posts an empty Message to a Handler, whose handleMessage runs requestAskDetailService on the
 * main thread. Each successful poll replaces the adapter's list and decides whether the chat bar
 * is shown. Replies go through requestAskReplyService, which sends the current question and
 * imagePathArray, clears both on success and refetches the detail. Image replies start at the
 * action sheet, pass a three-permission check, launch the camera or gallery and come back through
 * onActivityResult; polling stops in onDestroy or once the order status leaves 1 to 3.
 */
package com.jalnenix.shanzhen.view.main.ask

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.core.imageBrowser.SZImageBrowserActivity
import com.jalnenix.shanzhen.extern.utils.SZDateUtil
import com.jalnenix.shanzhen.extern.utils.SZFileUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.chatbar.SZChatBarImageLayout
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAskDetailResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.ask.adapter.SZAskDetailAdapter

import ezy.ui.view.BadgeButton

import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import permissions.dispatcher.PermissionRequest

/**
 * Acts as the list's item-click listener, to open attached images, and as the chat bar's listener
 * for the send and image buttons.
 */
class SZAskDetailActivity: SZBaseActivity(), AdapterView.OnItemClickListener, SZChatBarImageLayout.OnOperationListener{
    private var mListView: ListView? = null
    /**
     * Camera output path, set in showCameraPermission before the camera starts and read back in
     * onActivityResult, so it must keep its value between the launch and the result.
     */
    private var mImagePath: String? = ""
    var chatBarLayout: SZChatBarImageLayout? = null
    private var toolbarTitleView: TextView? = null

    var networkTimer: Timer? = null
    var mAdapter: SZAskDetailAdapter? = null
    var mStatusTextView: TextView? = null

    /**
     * Image paths to attach to the next reply; filled in onActivityResult, sent by
     * requestAskReplyService and cleared only when a reply succeeds, so after a failed send they
     * are included again next time.
     */
    var imagePathArray = ArrayList<String>()

    /**
     * Text of the next reply; set by the send button and reset to "" before image-only replies.
     */
    private var question = ""
    /**
     * The Handler is created while the activity is built on the main thread, so messages posted
     * from the Timer's thread are handled there and the request can touch views.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Any message, whatever its contents, triggers exactly one detail request.
            requestAskDetailService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szask_detail)

        this.mListView = this.findViewById(R.id.content_listView)
        mListView!!.onItemClickListener = this
        this.mAdapter = SZAskDetailAdapter(this)
        mListView!!.adapter = mAdapter

        this.mStatusTextView = this.findViewById(R.id.status_textView)

        this.chatBarLayout = this.findViewById(R.id.chatbarLayout)
        chatBarLayout!!.setOnOperationListener(this)
        // Hidden until a detail response reports order status 1, 2 or 3.
        chatBarLayout!!.visibility = View.GONE

        // A daemon timer: the first task runs with no delay, so the detail loads at once, then
        // again every 10000 ms.
        networkTimer = Timer(true)
        networkTimer!!.schedule(NetworkTimerTask(), 0, 10000)
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        val inflater = this.layoutInflater
        inflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        // The Chinese title reads roughly "consultation details".
        toolbarTitleView!!.text = "问诊详情"

        val rightButton = toolbar.findViewById<BadgeButton>(R.id.right_bar)
        rightButton.visibility = View.INVISIBLE

        toolbar.setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                this@SZAskDetailActivity.finish()
            }

        })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (networkTimer != null){
            networkTimer!!.cancel()
            networkTimer = null
        }
        // Audio still playing stops with the screen.
        mAdapter?.stopAudioPlay()
    }

    /**
     * Only rows with a non-empty dialogueImageUrl open the image browser, with a one-element list
     * holding a full URL made by prefixing the stored image path, tag 0 and isDelete false.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = mAdapter!!.dataArray[position]
        val imageUrl = item.dialogueImageUrl
        if (imageUrl.length == 0)return else {
            val intent = Intent()
            intent.putExtra("tag", 0)
            intent.putExtra("isDelete", false)
            val urls = ArrayList<String>()
            val url = "https://static.photostore.example/" + item.dialogueImageUrl

            urls.add(url)
            intent.putStringArrayListExtra("images", urls)
            intent.setClass(this, SZImageBrowserActivity::class.java)

            SZLaunchUtil.launchActivityForResult(this, intent, BROWSER_REQUEST_CODE)
        }
    }

    override fun clickedImageButtonAction() {
        showActionSheet()
    }

    /**
     * textAnswer!! throws if the chat bar passes null.
     */
    override fun clickedSendButtonAction(textAnswer: String?) {
        this.question = textAnswer!!

        requestAskReplyService()
    }

    //MARK: service
    fun requestAskDetailService() {

        val commonRequest = SZCommonRequest()
        // The same orderCode extra keys both the detail request and the reply request.
        commonRequest.orderCode = intent.getStringExtra("orderCode")

        val commonBean = SZCommonBean()
        // Polling stays silent: no error alert, no loading view, and onFailed does nothing, so a
        // failed poll simply waits for the next timer tick.
        commonBean.ifNeedErrorAlert = false
        commonBean.ifNeedLoadingView = false
        commonBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.askDetail, this, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZAskDetailResponse

                // Clear then addAll replaces the whole list, so each poll shows the server's full
                // dialogue instead of appending duplicates.
                mAdapter!!.dataArray.clear()
                mAdapter!!.dataArray.addAll(response.dialogueRecord)
                // When the response has no portrait, the adapter keeps the one it already had.
                if (response.doctorHeadPortrait != null) {
                    mAdapter!!.doctorHeadPortrait = response.doctorHeadPortrait!!
                }
                mAdapter!!.notifyDataSetChanged()

                val orderStatus = response.orderStatus
                // Example: orderStatus 2 shows the chat bar and keeps polling; null or any other
                // value such as 4 hides the bar, shows response.remark and stops the timer for
                // good.
                if ((orderStatus != null) && ((orderStatus == 1) || (orderStatus == 2) || (orderStatus == 3))) {
                    mStatusTextView!!.visibility = View.INVISIBLE
                    chatBarLayout!!.visibility = View.VISIBLE
                } else {
                    chatBarLayout!!.visibility = View.GONE

                    mStatusTextView!!.visibility = View.VISIBLE
                    mStatusTextView!!.text = response.remark

                    // the timer may already be gone (activity destroyed or an earlier response)
                    networkTimer?.cancel()
                    networkTimer = null
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    private fun requestAskReplyService() {

        val commonRequest = SZCommonRequest()
        commonRequest.questionContent = question
        commonRequest.orderCode = intent.getStringExtra("orderCode")
        commonRequest.imageFiles = imagePathArray

        // Unlike the detail request, this bean leaves ifNeedErrorAlert and ifNeedLoadingView at
        // whatever SZCommonBean sets them to.
        val commonBean = SZCommonBean()
        commonBean.commonRequest = commonRequest
        object : SZNetwork(SZCommonServiceEnum.askReply, this, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // Clearing the input and attachments, then fetching the detail at once, shows the
                // new message without waiting up to 10 seconds for the timer.
                chatBarLayout!!.messageEditText.text.clear()
                imagePathArray.clear()

                requestAskDetailService()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message and leaves the view work to the
     * Handler.
     */
    inner class NetworkTimerTask: TimerTask() {
        override fun run() {
            // 需要做的事:发送消息
            val message = Message()
            handler.sendMessage(message)
        }
    }

    //MARK: action sheet
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The camera app wrote the photo to mImagePath through EXTRA_OUTPUT, so that path is
        // queued and question is cleared to send an image-only reply.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            imagePathArray.add(mImagePath!!)
            question = ""
            requestAskReplyService()
        } else if (requestCode == PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // The gallery returns a content Uri, which SZFileUtil.getFilePath turns into a path
            // for the upload list.
            val uri = data!!.data
            val filePath = SZFileUtil.getFilePath(this, uri)
            this.imagePathArray.add(filePath)

            this.question = ""
            requestAskReplyService()
        }
    }

    /**
     * Item 0 starts the camera and item 1 the gallery; both need read storage, write storage and
     * camera granted, otherwise an alert explains why and requestPermissions is called with that
     * source's request code so onRequestPermissionsResult can resume the right action.
     */
    private fun showActionSheet() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("选择来源")

        // 指定下拉列表的显示数据
        val items = arrayOf("拍照", "选取照片")
        // 设置一个下拉的列表选择项
        builder.setItems(items) { dialog, which ->
            if (which == 0) {

                val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                val read = ActivityCompat.checkSelfPermission(this, permissions[0])
                val write = ActivityCompat.checkSelfPermission(this, permissions[1])
                val camera = ActivityCompat.checkSelfPermission(this, permissions[2])

                if (read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED && camera == PackageManager.PERMISSION_GRANTED) {
                    showCameraPermission()
                } else {
                    SZAlertWidget(this).builder().setTitle("权限提示").setMessage("问诊服务需要您打开相机权限进行拍照～").setPositiveButton("知道了") { _, _ -> requestPermissions(permissions, CAMERA_REQUEST_CODE) }.show()
                }

            } else if (which == 1) {

                val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                val read = ActivityCompat.checkSelfPermission(this, permissions[0])
                val write = ActivityCompat.checkSelfPermission(this, permissions[1])
                val camera = ActivityCompat.checkSelfPermission(this, permissions[2])

                if (read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED && camera == PackageManager.PERMISSION_GRANTED) {
                    showPicturePermission()
                } else {
                    SZAlertWidget(this).builder().setTitle("权限提示").setMessage("问诊服务需要您打开相册权限进行选取图片～").setPositiveButton("知道了") { _, _ -> requestPermissions(permissions, PICTURE_REQUEST_CODE) }.show()
                }
            }
        }

        builder.show()
    }

    /**
     * From Android N on, the output file is wrapped as a FileProvider content Uri with authority
     * packageName + ".fileprovider", and the camera app gets read access to it through
     * FLAG_GRANT_READ_URI_PERMISSION.
     */
    private fun takePhotoBiggerThan7(path: String) {
        try {
            //Android 7.0新特性，直接使用Intent传递Uri时会出现FileUriExposedException ,
            // 需要使用FileProvider来实现在不同应用间共享文件,开启相机   注意防止权限异常Permission Denial
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            values.put(MediaStore.Video.Media.DATA, path)

            val captureUri = FileProvider.getUriForFile(this@SZAskDetailActivity, this@SZAskDetailActivity.packageName + ".fileprovider",
                    File(mImagePath))   //用这种方式获取到的uri,就会是android7.0对应的新的uri
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            //MediaStore.EXTRA_OUTPUT这个extra是传uri类型
            if (captureUri != null) {
                //识别新的uri作系统调用，在调用相机时，必须在Extra中指定拍摄的照片存储位置，即，MediaStore.EXTRA_OUTPUT。，

                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            }
            // CAMERA_REQUEST_CODE makes onActivityResult queue mImagePath once the photo is taken.
            startActivityForResult(intent, CAMERA_REQUEST_CODE)
        } catch (e: Exception) {
            // Any exception is only printed, so no camera opens and no result ever arrives.
            e.printStackTrace()
        }
    }

    // MARK: private

    internal fun showCameraPermission() {
        // The file name includes SZDateUtil.getCurrentTime(), so shots taken at different times
        // get different files under the external storage directory.
        mImagePath = Environment.getExternalStorageDirectory().path + "/YiWen/image/ask_" + SZDateUtil.getCurrentTime() + ".png"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePhotoBiggerThan7(File(mImagePath).absolutePath)
        } else {
            // Below Android N, a plain file Uri is handed to the camera directly.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val uri = Uri.fromFile(File(mImagePath))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(intent, CAMERA_REQUEST_CODE)
        }
    }

    /**
     * PermissionRequest.proceed() resumes the held permission request once the user acknowledges
     * the explanation.
     */
    internal fun showCameraRationale(request: PermissionRequest) {
        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("问诊服务需要您打开相机权限进行拍照～").setPositiveButton("知道了") { _, _ -> request.proceed() }.show()
    }

    internal fun showCameraDenied() {
        Toast.makeText(this, "拒绝相机授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showCameraNeverAskAgain() {
        // The dialog tells the user where in system settings to turn the camera permission on; its
        // button only closes it.
        SZAlertWidget(this).builder().setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"医问\"-\"权限\"中打开相机权限。").setPositiveButton("知道了") { _, _ -> }.show()
    }

    // MARK: private

    internal fun showPicturePermission() {
        // ACTION_PICK on the external images collection returns the chosen image's Uri in the
        // result data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICTURE_REQUEST_CODE)
    }

    internal fun showPictureRationale(request: PermissionRequest) {
        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("问诊服务需要您打开读取权限进行图片选取～").setPositiveButton("知道了") { _, _ -> request.proceed() }.show()
    }

    internal fun showPictureDenied() {
        Toast.makeText(this, "拒绝读取授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showPictureNeverAskAgain() {
        SZAlertWidget(this).builder().setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"医问\"-\"权限\"中打开读取权限。").setPositiveButton("知道了") { _, _ -> }.show()
    }

    internal fun showWriteExternalStoragePermission() {

    }

    internal fun showWriteExternalStorageRationale(request: PermissionRequest) {
        // Proceeds with the held storage request once the user acknowledges the explanation.
        SZAlertWidget(this).builder().setTitle("权限提示").setMessage("问诊服务需要您打开存储权限进行图片存储～").setPositiveButton("知道了") { _, _ -> request.proceed() }.show()
    }

    internal fun showWriteExternalStorageDenied() {
        Toast.makeText(this, "拒绝存储授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showWriteExternalStorageNeverAskAgain() {
        // The dialog points the user to system settings for the storage permission; its button
        // only closes it.
        SZAlertWidget(this).builder().setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"医问\"-\"权限\"中打开存储权限。").setPositiveButton("知道了") { _, _ -> }.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the permission request is interrupted
        if (grantResults.size >= 3 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {

            // The request code is the one chosen in showActionSheet, so the user lands back in the
            // flow they picked.
            if (requestCode == CAMERA_REQUEST_CODE) {
                showCameraPermission()
            } else if (requestCode == PICTURE_REQUEST_CODE) {
                showPicturePermission()
            }
            //设置权限成功后的相关操作
        }
    }

    /**
     * Distinct codes let onActivityResult and onRequestPermissionsResult tell the camera, gallery
     * and image browser apart; results with BROWSER_REQUEST_CODE match no branch and do nothing.
     */
    companion object {
        val CAMERA_REQUEST_CODE = 1001
        val PICTURE_REQUEST_CODE = 1002
        val BROWSER_REQUEST_CODE = 1003
    }
}
