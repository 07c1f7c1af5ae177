/*
 * Lets the user change the account's mobile number by entering an 11-character number and a
 * 6-character SMS code, then submitting both. Tapping the code button starts a one-second Timer
 * whose SmsTask posts to the handler, which counts the label down on the main thread; smsCounter
 * back at 60 marks the button idle again. Submitting sends number and code through SZNetwork. On
 * success the returned login data replaces the stored session and the screen finishes with
 * BACK_RESULT_OK, while a failure raises an alert built from the response header. A coloured span
 * in the service text opens the dialer.
 */
package com.jalnenix.shanzhen.view.main.account.setting

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZDateUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZLoginResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.service.utils.SZJSONObject

import ezy.ui.view.BadgeButton

import java.util.Timer
import java.util.TimerTask

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest

class SZNewPhoneActivity : SZBaseActivity() {

    private var toolbarTitleView: TextView? = null
    private var loginBtn: Button? = null
    private var serviceTextView: TextView? = null
    /**
     * Seconds left on the resend countdown; 60 doubles as the idle value, so the code button only
     * starts a new countdown when it reads exactly 60.
     */
    private var smsCounter: Int = 60
    private var smsCodeEditText: EditText? = null
    private var phoneEditText: EditText? = null
    private var smsCodeBtn: TextView? = null
    /**
     * Non-null only while a countdown runs; the handler cancels and clears it when the counter
     * reaches zero.
     */
    private var smsTimer: Timer? = null

    // Counts the SMS resend button down once per tick and resets it at zero
    internal val handler: Handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // What value 1 is the only message SmsTask sends; any other what value is ignored.
            when (msg.what) {
                1 -> {
                    // Trace: the first tick fires at once, so 60 becomes 59 and shows "59s". After
                    // 60 ticks the counter hits 0, the timer is cancelled and the counter is reset
                    // to 60, so the default label returns.
                    smsCounter--
                    if (smsCounter == 0 && smsTimer != null) {
                        smsTimer!!.cancel()
                        smsTimer = null
                        smsCounter = 60
                    }

                    if (smsCounter == 60) {
                        smsCodeBtn!!.text = "发送验证码"
                    } else {
                        smsCodeBtn!!.text = "${smsCounter}s"
                    }
                }

            }
        }

    }

    companion object CODE {
        val HYBRID_REQUEST_CODE = 1001
        /**
         * Result code handed to setResult both after a successful change and after the logout
         * choice in the failure dialog.
         */
        val BACK_RESULT_OK = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s_z_new_phone)
        this.phoneEditText = findViewById(R.id.phone_editText) as EditText

        this.smsCodeBtn = findViewById(R.id.smsCode_TextView) as TextView
        this.smsCodeBtn!!.setOnClickListener {
            // Only the length is checked, so any 11 characters pass; a tap during a running
            // countdown (counter below 60) does nothing.
            var phoneNumber = this.phoneEditText!!.text
            if (phoneNumber.length != 11) {
                Toast.makeText(this@SZNewPhoneActivity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            } else {
                if (this.smsCounter == 60) {
                    // A daemon timer with no initial delay and a 1000 ms period, so the label
                    // changes on the same tap. The countdown starts before the code request is
                    // sent and does not depend on its outcome.
                    smsTimer = Timer(true)
                    smsTimer!!.schedule(SmsTask(), 0, 1000)
                    this.smsCodeEditText!!.requestFocus()
                    requestSmsCodeService()
                }
            }
        }

        this.smsCodeEditText = findViewById(R.id.smsCode_EditText) as EditText

        loginBtn = findViewById(R.id.login_button) as Button
        loginBtn!!.setOnClickListener {
            val phoneNumber = phoneEditText!!.text
            // Checks run in order: phone length first, then code length, and the request goes out
            // only when both pass. Each failure shows a centred toast.
            if (phoneNumber.length != 11) {
                val toast = Toast.makeText(this@SZNewPhoneActivity, "请输入正确的手机号码", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                val smsCode = smsCodeEditText!!.text
                if (smsCode.length != 6) {
                    val toast = Toast.makeText(this@SZNewPhoneActivity, "请输入正确的验证码", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    requestChangePhoneService()
                }
            }
        }

        val content = "400-0000-000（07:30-20:00）"
        serviceTextView = findViewById(R.id.service_textView) as TextView
        val serviceText = SpannableString(content)
        val colorSpan =
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.c1_colorPrimary))
        // Indexes 0 to 12 cover the 12 characters before the opening parenthesis, so only the
        // number is coloured and clickable and the hours stay plain.
        serviceText.setSpan(colorSpan, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                showCallPhonePermission()
            }

            // Keeps the link colour from the span above but drops the underline ClickableSpan
            // draws by default.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }

        serviceText.setSpan(span, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        serviceTextView!!.movementMethod = LinkMovementMethod.getInstance()
        serviceTextView!!.text = serviceText

    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        // The custom title layout is inflated into the toolbar itself, so its title and right_bar
        // views are looked up there.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView!!.text = "设置"

        val rightButton = toolbar.findViewById(R.id.right_bar) as BadgeButton
        // INVISIBLE rather than GONE keeps the button's space, so the title layout does not shift.
        rightButton.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener {
            finish()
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
        // A countdown still running ends with the screen.
        smsTimer?.cancel()
    }

    /**
     * Runs on the timer's background thread and only sends a message, so every view update happens
     * in the handler on the thread that created it.
     */
    inner class SmsTask : TimerTask() {
        override fun run() {
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }

    /**
     * Sends only the mobile number, with no loading view, so the countdown label stays the only
     * visible feedback.
     */
    fun requestSmsCodeService() {
        val commonRequest = SZCommonRequest()
        commonRequest.mobile = phoneEditText!!.text.toString()

        val netWorkBean = SZCommonBean()
        netWorkBean.ifNeedLoadingView = false
        netWorkBean.commonRequest = commonRequest

        val service = object : SZNetwork(SZCommonServiceEnum.smsCode, this, netWorkBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }

        }

        service.start()
    }

    /**
     * Reads both fields again at send time, so the values sent are the ones the click handler just
     * checked.
     */
    fun requestChangePhoneService() {
        val commonRequest = SZCommonRequest()
        commonRequest.mobile = phoneEditText!!.text.toString()
        commonRequest.verifyCode = smsCodeEditText!!.text.toString()

        val netWorkBean = SZCommonBean()
        netWorkBean.ifNeedErrorAlert = false
        netWorkBean.commonRequest = commonRequest

        val service = object : SZNetwork(SZCommonServiceEnum.changePhone, this, netWorkBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // The changePhone result is cast to SZLoginResponse; its LOGIN_D block carries the
                // new session values.
                val loginResponse = result as SZLoginResponse
                // Mobile, user id, token and member code come from the response, while the VIP and
                // doctor flags are read back from the current session so they carry over
                // unchanged.
                SZDataManagerUtil.getInstance().setSession(
                    loginResponse.LOGIN_D.maskMobile,
                    loginResponse.LOGIN_D.szUserId,
                    loginResponse.LOGIN_D.szUserToken,
                    loginResponse.LOGIN_D.szMemberCode.toString(),
                    SZDataManagerUtil.getInstance().isVip,
                    SZDataManagerUtil.getInstance().isDoctor
                )

                // Stores the number as typed, and the session time in seconds, before setResult
                // and finish close the screen.
                SZDataManagerUtil.getInstance().phoneNumber = this@SZNewPhoneActivity.phoneEditText!!.text.toString()
                SZDataManagerUtil.getInstance().sessionTimestamp =
                    SZDateUtil.getCurrentTimeSeconds()
                this@SZNewPhoneActivity.setResult(BACK_RESULT_OK)
                this@SZNewPhoneActivity.finish()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // The error body is parsed twice: SZ_HEAD is read as a string and then parsed as
                // its own JSON object to reach RESP_CODE and RESP_MSG.
                val msgInfo = SZJSONObject(result).getString("SZ_HEAD").toString()
                val dict = SZJSONObject(msgInfo)
                val respCode = dict.getString("RESP_CODE").toString()
                val respMsg = dict.getString("RESP_MSG").toString()
                // Response code SE3023 gets a dialog whose positive button clears the session and
                // closes the screen with BACK_RESULT_OK; cancelling leaves the user on the screen.
                // Any other code shows the server message with a single dismiss button.
                if (respCode == "SE3023") {
                    SZAlertWidget(this@SZNewPhoneActivity).builder()
                        .setTitle("温馨提示")
                        .setMessage(respMsg)
                        .setNegativeButton("取消",
                            DialogInterface.OnClickListener { dialog, id ->

                            }
                        )
                        .setPositiveButton("退出登录",
                            DialogInterface.OnClickListener { dialog, id ->
                                SZDataManagerUtil.getInstance().removeSession()
                                this@SZNewPhoneActivity.setResult(BACK_RESULT_OK)
                                this@SZNewPhoneActivity.finish()
                            }
                        )
                        .show()
                } else {
                    SZAlertWidget(this@SZNewPhoneActivity).builder()
                        .setTitle("抱歉")
                        .setMessage(respMsg)
                        .setNegativeButton("知道了", null)
                        .show()
                }
            }

        }

        service.start()
    }

    /**
     * Opens the dialer via ACTION_DIAL with the number filled in; the annotations mark this method
     * and the three below for the PermissionsDispatcher processor around CALL_PHONE.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    internal fun showCallPhonePermission() {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:4000000000")
        startActivity(intent)
    }

    @OnShowRationale(Manifest.permission.CALL_PHONE)
    internal fun showCallPhoneRationale(request: PermissionRequest) {
        // Goes ahead with the permission request straight away, with no rationale shown first.
        request.proceed()
    }

    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    internal fun showCallPhoneDenied() {
        Toast.makeText(this, "拒绝电话授权", Toast.LENGTH_SHORT).show()
    }

    /**
     * Explains in an alert how to grant the permission by hand in system settings; the button only
     * closes the alert.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    internal fun showCallPhoneNeverAskAgain() {
        SZAlertWidget(this).builder()
            .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"示例应用\"-\"权限\"中打开电话权限。")
            .setPositiveButton("知道了",
                DialogInterface.OnClickListener { dialog, id ->
                }
            )
            .show()
    }

}
