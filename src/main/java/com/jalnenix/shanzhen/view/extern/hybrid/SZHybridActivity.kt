/*
 * Hosts a web page in a JavaScript-bridged WebView and answers the page's named handler calls with
 * native work. onCreate reads the "h5URL" extra, configures and loads the WebView, registers with
 * EventBus, registers every bridge handler, then registers a broadcast receiver; onDestroy
 * releases the WebView, receiver and EventBus registration. Through these handlers the page
 * fetches the session, device token or member data, closes screens, sets the right toolbar button
 * and starts payments. Payments go through a payOrder request and then either the WeChat SDK,
 * whose result returns as an EventBus event, or an Alipay PayTask on a worker thread, whose result
 * returns through mHandler. Either way the page is told the outcome through
 * configPayCallbackAction.
 */
package com.jalnenix.shanzhen.view.extern.hybrid

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.tencent.mm.sdk.modelpay.PayReq
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.core.aliPay.PayResult
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebViewClient
import com.jalnenix.shanzhen.extern.core.push.SZPushUtil
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.service.utils.SZJSONObject
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity
import com.jalnenix.shanzhen.view.main.SZMainActivity
import com.jalnenix.shanzhen.wxapi.WXPayEntryActivity

import ezy.ui.view.BadgeButton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException

import permissions.dispatcher.PermissionRequest

class SZHybridActivity : SZBaseActivity() {

    /**
     * Assigned in onCreate before any handler is registered; every registerHandler and callHandler
     * in this class goes through it, which is why onDestroy checks isInitialized before destroying
     * it.
     */
    private lateinit var h5WebView: WVJBWebView
    /**
     * Assigned in onCreateCustomToolBar and left INVISIBLE until the page calls
     * configRightBarAction with a title.
     */
    lateinit var rightBarBtn: BadgeButton
    private lateinit var progressBar: ProgressBar
    private lateinit var toolbarTitleView: TextView
    /**
     * Non-null only after registerMessageReceiver has run; onDestroy unregisters it only in that
     * case.
     */
    private var mMessageReceiver: MessageReceiver? = null
    /**
     * Holds the last payload the page sent to configShareAction; each call replaces it.
     */
    private var dataObject: SZJSONObject? = null
    /**
     * Kept from a "LOGIN" request so that onActivityResult can answer the page after the login
     * screen returns; it is set to null when the shown page is not on the opening host, so nothing
     * is sent back then.
     */
    private var loginResponseCallback: WVJBWebView.WVJBResponseCallback? = null
    /**
     * The "tel:" URL last caught by SZWebViewClient; it is stored just before
     * showCallPhonePermission reads it.
     */
    private var phoneURL : String? =  null

    companion object {
        const val LOG_TAG = "SZHybridActivity"
        const val SDK_PAY_FLAG = 1
        const val TAG_SUCCEED = "SUCCEED"
        const val TAG_CANCEL = "CANCEL"
        const val TAG_FAIL = "FAIL"
        val RESULT_CODE = 200
        val HYBRID_REQUEST_CODE = 1001
        val LOGIN_REQUEST_CODE = 1002
        /**
         * A child page finishing with this code makes its parent's onActivityResult finish the
         * parent as well, so two screens close at once.
         */
        val BACK_TWO_RESULT_CODE = 5001
        val MESSAGE_RECEIVED_ACTION = "com.jalnenix.shanzhen.MESSAGE_RECEIVED_ACTION"
        val KEY_TITLE = "title"
        val KEY_MESSAGE = "message"
        val KEY_EXTRAS = "extras"
    }

    /**
     * Hands phoneURL to whichever app handles ACTION_VIEW for that URI.
     */
    internal fun showCallPhonePermission() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(phoneURL))
        startActivity(intent)
    }

    internal fun showCallPhoneRationale(request: PermissionRequest) {

        // Continues the permission request straight away without showing any rationale.
        request.proceed()
    }

    internal fun showCallPhoneDenied() {
        Toast.makeText(this, "拒绝电话授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showCallPhoneNeverAskAgain() {
        // Shown once the user has blocked the prompt for good; the message points to the system
        // settings path for the phone permission, and its only button simply closes the dialog.
        SZAlertWidget(this).builder()
            .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"善诊\"-\"权限\"中打开电话权限。")
            .setPositiveButton("知道了", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                }
            }).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_szhybrid)

        // This extra serves as the screen's fixed origin: onCreateCustomToolBar, isOpenedHost and
        // SZWebViewClient read it again later even after the WebView has navigated elsewhere.
        val h5Url : String? = intent.getStringExtra("h5URL")

        progressBar = findViewById(R.id.h5_progressBar)
        h5WebView = findViewById(R.id.h5_webView)

        // Modify the web page settings.
        val webSettings = h5WebView.settings
        val ua = webSettings.userAgentString
        // Appends the package marker and the app version; the contains check prevents the marker
        // from being added a second time when the user agent already carries it.
        if (!ua.contains("com.jalnenix.shanzhen")) {
            webSettings.userAgentString = webSettings.userAgentString + " com.jalnenix.shanzhen " + SZDeviceUtil.appVersion
        }
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = true
        webSettings.useWideViewPort = true
        // Zoom stays off even though built-in zoom controls are enabled on the line above.
        webSettings.setSupportZoom(false)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.setGeolocationEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        // Content loaded over http is never allowed inside an https page.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // The bridge client receives the WebView itself, and the chrome client drives the toolbar
        // title and the progress bar.
        h5WebView.webViewClient = SZWebViewClient(h5WebView)
        h5WebView.webChromeClient = SZWebChromeClient()
        h5WebView.loadUrl(h5Url)

        // Register an eventBus to receive a set of requests.
        EventBus.getDefault().register(this)

        // Register WebViewJavascriptBridge.
        configSessionAction()
        // Each config call only registers a handler under its name; none of them runs until the
        // page calls that name.
        configAppAction()
        configVipAction()
        configBackPageAction()
        configRightBarAction()
        configShareAction()
        configPayAction()

        // Register MessageReceiver to receive push messages.
        this.registerMessageReceiver()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        // Inflates the custom buttons into the toolbar and keeps references to the title view and
        // the right button for the chrome client and configRightBarAction.
        toolbar.showOverflowMenu()

        this.layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        rightBarBtn = toolbar.findViewById(R.id.right_bar)
        rightBarBtn.visibility = View.INVISIBLE

        val currentURL = intent.getStringExtra("h5URL")

        // Modify the navigation.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // currentURL is the opening URL, not the page currently shown. For example, if the
                // screen was opened on a path containing "/app/report/index", tapping back sends
                // {"action":"LEFT_BAR"} to the page and the activity stays open; any other opening
                // URL closes the screen with RESULT_CODE and a pageName extra.
                if (currentURL != null && currentURL.contains("/app/report/index")) { // It's on the report info page.
                    this@SZHybridActivity.configClickCallbackAction("LEFT_BAR")
                } else {
                    val intent = Intent()
                    intent.putExtra("pageName", "SZHybridActivity")
                    this@SZHybridActivity.setResult(SZHybridActivity.RESULT_CODE, intent)
                    finish()
                }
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

        // The WebView may be unset if onCreate did not reach its assignment, and touching an unset
        // lateinit would throw.
        if (this::h5WebView.isInitialized) {
            h5WebView.destroy()
        }

        // These two steps undo the receiver and EventBus registrations made in onCreate.
        if (mMessageReceiver != null) unregisterReceiver(mMessageReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Register MessageReceiver to receive push messages.
     */
    fun registerMessageReceiver() {
        mMessageReceiver = MessageReceiver()
        val filter = IntentFilter()
        // The priority only affects the order in which ordered broadcasts are delivered to
        // receivers.
        filter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
        filter.addAction(MESSAGE_RECEIVED_ACTION)
        registerReceiver(mMessageReceiver, filter)
    }

    /**
     * Authorize login.
     */
    private fun configSessionAction() {

        h5WebView.registerHandler("configSessionAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {
                // The payload is parsed as JSON text; a malformed payload or a missing "action"
                // throws JSONException, which is only printed, so the page then receives no reply.
                val str = "" + data
                try {
                    val `object` = SZJSONObject(str)
                    val action = `object`.getString("action").toString()
                    when (action) {
                        "SESSION" -> {
                            // The session is handed over only while the shown page is on the host
                            // the screen was opened with; otherwise the callback never fires.
                            if (responseCallback != null && isOpenedHost()) {
                                val session = SZDataManagerUtil.getInstance().session
                                responseCallback.callback(session)
                            }

                        }
                        "LOGIN" -> {
                            val sessionStr = SZDataManagerUtil.getInstance().session
                            // Any stored session is cleared before the login screen opens, so the
                            // session returned later in onActivityResult comes from the new login.
                            if (sessionStr.isNotEmpty()) {
                                SZDataManagerUtil.getInstance().removeSession()
                            }
                            loginResponseCallback = if (isOpenedHost()) responseCallback else null
                            SZLaunchUtil.launchActivityForResult(
                                this@SZHybridActivity, SZLoginActivity::class.java, SZHybridActivity.LOGIN_REQUEST_CODE
                            )

                        }
                        "LOGOUT" -> {
                            // Closes this screen and clears the stored session; the page is not
                            // sent a reply.
                            this@SZHybridActivity.finish()
                            SZDataManagerUtil.getInstance().removeSession()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Whether the page now shown is on the host this screen was opened with: only such a page is handed the session.
     */
    private fun isOpenedHost() = Uri.parse(h5WebView.url ?: "").host == Uri.parse(intent.getStringExtra("h5URL") ?: "").host

    /**
     * Obtain member information.
     */
    private fun configVipAction() {

        h5WebView.registerHandler("configVipAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {
                // Nothing is requested when no session is stored, and the page then receives no
                // reply.
                try {
                    val session = SZDataManagerUtil.getInstance().session
                    if (session.isNotEmpty()) {

                        val request = SZCommonRequest()
                        val requestBean = SZCommonBean()
                        // Runs without the loading view and with an empty request; the service is
                        // identified only by the enum value.
                        requestBean.ifNeedLoadingView = false
                        requestBean.commonRequest = request

                        // Request vip server.
                        object : SZNetwork(
                            SZCommonServiceEnum.vip, this@SZHybridActivity, requestBean
                        ) {

                            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                                val response = result as SZResponse
                                val memberInfo = response.resultJsonObject.getJSONObject("MEMBER_D")

                                // Update the member information and refresh the session.
                                val manager = SZDataManagerUtil.getInstance()
                                // Every other session field is read back from the manager and
                                // passed on unchanged, so only the vip flag is replaced.
                                val maskMobile = SZDataManagerUtil.getInstance().maskMobile
                                val userId = SZDataManagerUtil.getInstance().userId
                                val userToken = SZDataManagerUtil.getInstance().userToken
                                val memberCode = SZDataManagerUtil.getInstance().memberCode
                                // The integer is stored as text, so a szVip of 1 becomes "1" in
                                // the session.
                                val szVip = memberInfo.getInt("szVip").toString()
                                val doctor = SZDataManagerUtil.getInstance().isDoctor
                                manager.setSession(
                                    maskMobile, userId, userToken, memberCode, szVip, doctor
                                )
                                // The refreshed session goes back under the same host rule as
                                // "SESSION".
                                if (responseCallback != null && isOpenedHost()) {
                                    responseCallback.callback(manager.session)
                                }
                            }

                            override fun onFailed(
                                bean: SZRootBean, result: String, error: Throwable
                            ) {

                            }

                        }.start()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Request the device token in native.
     */
    private fun configAppAction() {

        h5WebView.registerHandler("configAppAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {

                try {

                    // The reply is {"deviceToken": ..., "version": "1"}; Gson leaves out null map
                    // values by default, so a null device token drops that key entirely.
                    val map = HashMap<String, String?>()
                    val manager = SZDataManagerUtil.getInstance()
                    map["deviceToken"] = manager.deviceToken
                    map["version"] = "1"

                    responseCallback?.callback(Gson().toJson(map))

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Back to one or two page by configBackPageAction.
     */
    private fun configBackPageAction() {

        h5WebView.registerHandler("configBackPageAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {
                // The reply goes out before parsing, so the page is acknowledged even if the
                // payload then fails to parse.
                responseCallback?.callback("Response from configBackPageAction!")

                val str = "" + data

                try {
                    val `object` = SZJSONObject(str)
                    val action = `object`.getString("action").toString()

                    when (action) {
                        "ONE" -> {
                            this@SZHybridActivity.finish()
                        }
                        "TWO" -> {
                            val intent = Intent()
                            intent.putExtra("pageName", "SZHybridActivity")
                            // The parent sees BACK_TWO_RESULT_CODE and closes as well, so together
                            // the two pages close.
                            this@SZHybridActivity.setResult(SZHybridActivity.BACK_TWO_RESULT_CODE, intent)
                            this@SZHybridActivity.finish()
                        }
                        "HOME" -> {
                            val intent = Intent(this@SZHybridActivity, SZMainActivity::class.java)
                            // CLEAR_TOP removes every activity above an existing SZMainActivity in
                            // the task, and this one is among them.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            this@SZHybridActivity.startActivity(intent)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Show the right bar button by configRightBarAction.
     */
    private fun configRightBarAction() {

        h5WebView.registerHandler("configRightBarAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {
                // Acknowledged before parsing, like configBackPageAction.
                responseCallback?.callback("Response from configRightBarAction!")

                val str = "" + data

                try {
                    val `object` = SZJSONObject(str)
                    // For example, {"title":"More"} makes the button visible with the label
                    // "More"; each call replaces the label and the click listener.
                    val title = `object`.getString("title").toString()

                    rightBarBtn.visibility = View.VISIBLE
                    rightBarBtn.text = title

                    // Click the right bar button.
                    rightBarBtn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Each tap is passed to the page rather than handled natively.
                            this@SZHybridActivity.configClickCallbackAction("RIGHT_BAR")
                        }
                    })

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Click the bar button callback.
     */
    fun configClickCallbackAction(action: String) {

        // The action is inserted as is; the callers in this class pass only LEFT_BAR, RIGHT_BAR or
        // RELOAD.
        val actionStr = "{\"action\":\"$action\"}"

        h5WebView.callHandler("configClickCallbackAction", actionStr, object : WVJBWebView.WVJBResponseCallback {
            override fun callback(data: Any?) {
            }
        })

    }

    /**
     * Configure the share action.
     */
    private fun configShareAction() {

        h5WebView.registerHandler("configShareAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {
                responseCallback?.callback("Response from configShareAction!")

                try {
                    // The payload is only stored here; a parse failure leaves the previous value
                    // in place.
                    dataObject = SZJSONObject(data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Configure the pay action.
     */
    private fun configPayAction() {

        h5WebView.registerHandler("configPayAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, responseCallback: WVJBWebView.WVJBResponseCallback?) {
                responseCallback?.callback("Response from configPayAction!")

                try {
                    val `object` = SZJSONObject(data.toString())
                    // A missing orderCode, payOrderCode or type throws before any request is made,
                    // so no order is created and no pay callback reaches the page.
                    val orderCode = `object`.getString("orderCode").toString()
                    val payOrderCode = `object`.getString("payOrderCode").toString()
                    val payType = `object`.getString("type").toString()

                    this@SZHybridActivity.requestPayOrderService(orderCode, payOrderCode, payType)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

    }

    /**
     * Returns the pay result, status is SUCCEED|FAIL|CANCEL
     */
    fun payCallbackHandlerWithStatus(status: String) {

        // The status is inserted as is; callers pass one of TAG_SUCCEED, TAG_CANCEL or TAG_FAIL.
        val statusStr = "{\"status\":\"$status\"}"

        h5WebView.callHandler("configPayCallbackAction", statusStr, object : WVJBWebView.WVJBResponseCallback {
            override fun callback(data: Any?) {
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The stored login callback fires only when the login screen returns its success code; for
        // any other result the page is never answered.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == SZLoginActivity.CODE.LOGIN_RESULT_CODE) {
            loginResponseCallback?.callback(SZDataManagerUtil.getInstance().session)
        } else if (requestCode == HYBRID_REQUEST_CODE) {
            // Any return from a child page asks this page to reload. For example, with A opening B
            // and B opening C, if C returns with "TWO", B reloads and then finishes with
            // RESULT_CODE; A receives that, reloads, and stays open.
            configClickCallbackAction("RELOAD")
            if (resultCode == BACK_TWO_RESULT_CODE) {
                setResult(RESULT_CODE, data)
                finish()
            }
        }
        Log.d("result", "onActivityResult")
    }

    /**
     * Returns the share result, status is SUCCEED|FAIL|CANCEL
     */
    private fun shareCallbackHandlerWithStatus(status: String) {

        // The status is sent to the page's shareCallback handler in the same {"status":...} form
        // that the pay callback uses.
        val statusStr = "{\"status\":\"$status\"}"

        h5WebView.callHandler("shareCallback", statusStr, object : WVJBWebView.WVJBResponseCallback {
            override fun callback(data: Any?) {
            }
        })

    }

    /**
     * SDK callback handler
     */
    @SuppressLint("HandlerLeak")
    val mHandler : Handler = object : Handler() {
        // The Handler is bound to the thread that created the activity, so Alipay results posted
        // from the pay thread are handled here, where the WebView can be called safely.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST") val result = msg.obj as Map<String, String>
                    val payResult = PayResult(result)
                    val resultStatus = payResult.getResultStatus()
                    // Use resultStatus to judge the pay result.
                    when {
                        // The status is compared with fixed codes: "9000" maps to SUCCEED, "6001"
                        // maps to CANCEL, and any other value, including null, maps to FAIL.
                        TextUtils.equals(resultStatus, "9000") -> payCallbackHandlerWithStatus(TAG_SUCCEED)
                        TextUtils.equals(resultStatus, "6001") -> payCallbackHandlerWithStatus(TAG_CANCEL)
                        else -> payCallbackHandlerWithStatus(TAG_FAIL)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Sends the order codes and pay type to the payOrder service and, on success, starts the SDK
     * that matches payType; any type other than WXPAY or ALIPAY does nothing, and a failure is
     * only logged.
     */
    private fun requestPayOrderService(orderCode: String, payOrderCode: String, payType: String) {

        val request = SZCommonRequest()
        request.orderCode = orderCode
        request.payOrderCode = payOrderCode
        request.payType = payType

        val requestBean = SZCommonBean()
        requestBean.commonRequest = request

        // Generate the order for pay.
        object : SZNetwork(
            SZCommonServiceEnum.payOrder, this@SZHybridActivity, requestBean
        ) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse

                when (payType) {
                    "WXPAY" -> {
                        // Each field of prePayData is copied into the PayReq, with packageStr
                        // going to packageValue and paySign going to sign; the outcome comes back
                        // later through onEventMainThread.
                        val wxJSONObject = response.resultJsonObject.getJSONObject("prePayData")

                        val wxapi = WXAPIFactory.createWXAPI(this@SZHybridActivity, null)
                        wxapi.registerApp("WECHAT_APP_ID")

                        val req = PayReq()
                        req.appId = wxJSONObject.getString("appId")
                        req.partnerId = wxJSONObject.getString("partnerId")
                        req.prepayId = wxJSONObject.getString("prepayId")
                        req.packageValue = wxJSONObject.getString("packageStr")
                        req.nonceStr = wxJSONObject.getString("nonceStr")
                        req.timeStamp = wxJSONObject.getString("timeStamp")
                        req.sign = wxJSONObject.getString("paySign")

                        wxapi.sendReq(req)
                    }
                    "ALIPAY" -> {
                        // For Alipay, prePayData is read as a single string of order info rather
                        // than as an object.
                        val orderInfo = response.resultJsonObject.getString("prePayData")

                        val runnable = Runnable {
                            // Call the pay interface.
                            val alipay = PayTask(this@SZHybridActivity)
                            // Set whether exhibit simulate loading dialog.
                            val result = alipay.payV2(orderInfo, true)
                            // payV2 blocks until the payment finishes, so it runs on its own
                            // thread, and its result map travels back to mHandler under
                            // SDK_PAY_FLAG.
                            val msg = Message()
                            msg.what = SDK_PAY_FLAG
                            msg.obj = result
                            mHandler.sendMessage(msg)
                        }
                        // Must start a sub thread call the interface.
                        val payThread = Thread(runnable)
                        payThread.start()
                    }
                }

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(SZHybridActivity.LOG_TAG, "onFailed")
            }

        }.start()
    }

    @Subscribe
    fun onEventMainThread(payResultResult: WXPayEntryActivity.PayResult) {
        Log.d(SZHybridActivity.LOG_TAG, "" + payResultResult.toString())
        when (payResultResult) {
            WXPayEntryActivity.PayResult.success -> {
                payCallbackHandlerWithStatus(TAG_SUCCEED)
            }
            WXPayEntryActivity.PayResult.cancel -> {
                payCallbackHandlerWithStatus(TAG_CANCEL)
            }
            WXPayEntryActivity.PayResult.fail, WXPayEntryActivity.PayResult.error -> {
                payCallbackHandlerWithStatus(TAG_FAIL)
            }
            else -> {}
        }
    }

    /**
     * Opens the URL in a new instance of this activity for HYBRID_REQUEST_CODE and returns true,
     * so the current WebView does not also load it.
     */
    private fun openHybridPage(h5URL: String): Boolean {

        val intent = Intent()
        intent.putExtra("h5URL", h5URL)
        intent.setClass(this@SZHybridActivity, SZHybridActivity::class.java)
        SZLaunchUtil.launchActivityForResult(this@SZHybridActivity, intent, SZHybridActivity.HYBRID_REQUEST_CODE)

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Passes the result straight to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * WVJBWebViewClient
     */
    internal inner class SZWebViewClient(webView: WVJBWebView) : WVJBWebViewClient(webView) {

        /**
         * The checks run in order: one fixed address is swallowed, "tel:" links go to the phone
         * handler, the opening URL loads in place, URLs on the two listed hosts open in a child
         * screen, and everything else loads in place.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            if (url == "https://mp.weixin.qq.com/s/c_Pmji9LdyDvlXoeguF13A") {
                return true
            }else if (url!!.startsWith("tel:")) {
                phoneURL = url
                this@SZHybridActivity.showCallPhonePermission()
                return true
            } else if (url == intent.getStringExtra("h5URL")) {
                return super.shouldOverrideUrlLoading(view, url)
            } else if (url.contains("https://api.clinic.example") || url.contains("https://static.clinic.example/")) {
                // Pages of the own hosts are opened in a new activity.
                return this@SZHybridActivity.openHybridPage(url)
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

    }

    internal inner class SZWebChromeClient : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {

            // Empty titles, and titles containing "http" such as a raw address, show as blank.
            toolbarTitleView.text = if (title.isNullOrEmpty() || title.contains("http")) "" else title

        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {

            progressBar.progress = newProgress
            // The bar hides at 100, and any later progress below 100 shows it again, so each new
            // navigation brings it back.
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
            } else if (View.GONE == progressBar.visibility) {
                progressBar.visibility = View.VISIBLE
            }

            super.onProgressChanged(view, newProgress)
        }

    }

    /**
     * MessageReceiver receives push messages.
     */
    inner class MessageReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // Only intents with MESSAGE_RECEIVED_ACTION pass this check; the message and extras
            // are read from them.
            if (MESSAGE_RECEIVED_ACTION == intent.action) {
                intent.getStringExtra(KEY_MESSAGE)
                val extras = intent.getStringExtra(KEY_EXTRAS)
                if (!SZPushUtil.isEmpty(extras)) {
                    // The extras are not handled here.
                }
            }

        }
    }
}
