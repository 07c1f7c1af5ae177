/*
 * Confirms the current account by SMS code before the user moves on to the new-phone screen.
 * Tapping the code button starts a one-second Timer and requests a code; each tick goes through
 * `handler`, which counts `smsCounter` down and relabels the button. Tapping login sends the phone
 * number and entered code to the login service, saves the session, fetches the VIP flag and then
 * opens `SZNewPhoneActivity` for a result. When that screen returns `BACK_RESULT_OK`, this one
 * passes the same result to its caller and closes. `smsCounter` equal to 60 means no countdown is
 * running, and both the click guard and the tick handler depend on that.
 */
package com.jalnenix.shanzhen.view.main.account.setting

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
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZLoginResponse
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork

import ezy.ui.view.BadgeButton

import java.util.Timer
import java.util.TimerTask

import permissions.dispatcher.PermissionRequest

class SZOldPhoneActivity : SZBaseActivity() {

    /**
     * Stays at 60 while idle and is reset to 60 when a countdown ends, so the value doubles as the
     * "not counting" flag.
     */
    private var smsCounter: Int = 60//秒数
    /**
     * Non-null only while a countdown runs; it is cleared when the count reaches zero and
     * cancelled in `onDestroy`.
     */
    private var smsTimer: Timer? = null

    private var toolbarTitleView: TextView? = null
    private var phoneTextView: TextView? = null
    private var smsCodeEditText: EditText? = null
    private var smsCodeBtn: TextView? = null
    private var loginBtn: Button? = null
    private var serviceTextView: TextView? = null

    /**
     * Request code used to launch the new-phone screen, and the result code expected back from it
     * and passed on to this screen's caller.
     */
    companion object CODE {
        val NEW_PHONE_REQUEST_CODE = 1001
        val BACK_RESULT_OK = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s_z_old_phone)

        phoneTextView = findViewById(R.id.phone_textView) as TextView
        phoneTextView!!.text = "当前帐号 ${SZDataManagerUtil.getInstance()!!.maskMobile}，为了保护帐号安全"

        smsCodeBtn = findViewById(R.id.smsCode_TextView) as TextView
        smsCodeBtn!!.setOnClickListener {
            val maskPhone = SZDataManagerUtil.getInstance()!!.maskMobile
            // A tap during a countdown is ignored because the counter is no longer 60. The delay
            // of 0 makes the first tick fire at once, so the label shows "59s" right away.
            if(maskPhone.length == 11 && smsCounter == 60){
                smsTimer = Timer(true)
                smsTimer!!.schedule(SmsTask(), 0, 1000)

                smsCodeEditText!!.requestFocus()
                requestSmsCodeService()
            }
        }

        smsCodeEditText = findViewById(R.id.smsCode_EditText) as EditText
        loginBtn = findViewById(R.id.login_button) as Button
        loginBtn!!.setOnClickListener {
            // Only the length is checked: "12345" shows the toast, and any six characters go on to
            // the login request.
            if(smsCodeEditText!!.text.length!=6){
                val toast = Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }else{
                requestLoginService()
            }
        }

        serviceTextView = findViewById(R.id.service_textView) as TextView
        val serviceText = SpannableString("400-0000-000（07:30-20:00）")
        // Range 0..12 covers exactly the 12 characters of "400-0000-000", so only the number is
        // coloured and clickable, not the hours in brackets.
        serviceText.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.c1_colorPrimary)), 0, 12,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        serviceText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the dialer directly. The rationale, denied and never-ask handlers below
                // are not called from this class.
                showCallPhonePermission()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The span keeps the link colour but drops the default underline.
                ds.isUnderlineText = false
            }
        }, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // Without `LinkMovementMethod` the `ClickableSpan` would never receive taps.
        serviceTextView!!.movementMethod = LinkMovementMethod.getInstance()
        serviceTextView!!.text = serviceText
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView!!.text = "设置"

        val rightBtn = toolbar.findViewById(R.id.right_bar) as BadgeButton
        // `INVISIBLE` rather than `GONE`, so the hidden button still takes up its space in the
        // toolbar layout.
        rightBtn.visibility = View.INVISIBLE

        // Add Listener
        toolbar.setNavigationOnClickListener {
            this@SZOldPhoneActivity.finish()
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

    internal inner class SmsTask : TimerTask(){
        /**
         * Runs on the Timer's background thread, so it only posts a message and leaves view
         * updates to `handler`.
         */
        override fun run() {
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }

    /**
     * The no-argument `Handler` uses the looper of the thread that builds the activity, which lets
     * `handleMessage` touch views. Trace: ticks take 60 to 59 ("59s") and on down to 1. On the
     * tick that reaches 0, the timer is cancelled and nulled, the counter goes back to 60, and the
     * label returns to its initial text.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                smsCounter--
                if(smsCounter == 0 && smsTimer!=null){
                    smsTimer!!.cancel()
                    smsTimer = null
                    smsCounter = 60
                }
                if(smsCounter == 60){
                    smsCodeBtn!!.text = "发送验证码"
                }else{
                    smsCodeBtn!!.text = "${smsCounter}s"
                }
            }
        }
    }

    /**
     * Sends the full `phoneNumber`, not the masked one, without a loading view. Both callbacks are
     * empty, so the countdown continues whether or not the request succeeds.
     */
    fun requestSmsCodeService(){
        val request = SZCommonRequest()
        request.mobile = SZDataManagerUtil.getInstance()!!.phoneNumber
        val serviceBean = SZCommonBean()
        serviceBean.ifNeedLoadingView = false
        serviceBean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.smsCode, this, serviceBean) {
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

            }
        }.start()
    }

    /**
     * Logs in with the phone number and typed code. On success the session is stored with "0" as
     * the fifth value and `isDoctor` mapped to "1" or "0". It is then stamped with the current
     * time in seconds before the VIP request runs. Failures are not reported.
     */
    fun requestLoginService(){
        val request = SZCommonRequest()
        request.mobile = SZDataManagerUtil.getInstance()!!.phoneNumber
        request.verifyCode = smsCodeEditText!!.text.toString()
        val serviceBean = SZCommonBean()
        serviceBean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.login, this, serviceBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZLoginResponse
                SZDataManagerUtil.getInstance()!!.setSession(response.LOGIN_D.maskMobile, response.LOGIN_D.szUserId,
                        response.LOGIN_D.szUserToken, response.LOGIN_D.szMemberCode.toString(),
                        "0", if(response.LOGIN_D.isDoctor) "1" else "0")
                SZDataManagerUtil.getInstance()!!.sessionTimestamp = SZDateUtil.getCurrentTimeSeconds()
                requestVipService()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    fun requestVipService(){
        val request = SZCommonRequest()
        val serviceBean = SZCommonBean()
        serviceBean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.vip, this@SZOldPhoneActivity, serviceBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // The VIP value is read from the `MEMBER_D` object's `szVip` integer. A missing
                // key would throw from `getJSONObject` or `getInt`.
                val jsonObj = (result as SZResponse).resultJsonObject
                val vipJsonObj = jsonObj.getJSONObject("MEMBER_D")
                // Rewrites the session from its current values and replaces only the fifth
                // argument with the fetched VIP value.
                SZDataManagerUtil.getInstance()!!.setSession(SZDataManagerUtil.getInstance()!!.maskMobile,
                        SZDataManagerUtil.getInstance()!!.userId, SZDataManagerUtil.getInstance()!!.userToken,
                        SZDataManagerUtil.getInstance()!!.memberCode, vipJsonObj.getInt("szVip").toString(), SZDataManagerUtil.getInstance()!!.isDoctor)

                // The new-phone screen opens only after both login and VIP lookup succeed. If
                // either fails, the user stays on this screen.
                SZLaunchUtil.launchActivityForResult(this@SZOldPhoneActivity, SZNewPhoneActivity::class.java, NEW_PHONE_REQUEST_CODE)
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result leaves this screen open, for example when the user
        // backs out of the new-phone screen.
        if(requestCode == NEW_PHONE_REQUEST_CODE && resultCode == BACK_RESULT_OK){
            setResult(BACK_RESULT_OK)
            finish()
        }
    }

    internal fun showCallPhonePermission() {
        // `ACTION_DIAL` opens the dialer with the number filled in but does not place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:4000000000")
        startActivity(intent)
    }

    internal fun showCallPhoneRationale(request: PermissionRequest) {
        // Proceeds at once, without showing any explanation to the user.
        request.proceed()
    }

    internal fun showCallPhoneDenied() {
        Toast.makeText(this, "拒绝电话授权", Toast.LENGTH_SHORT).show()
    }

    internal fun showCallPhoneNeverAskAgain() {
        val builder = SZAlertWidget(this).builder()
        builder.setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"示例应用\"-\"权限\"中打开电话权限。")
        // The positive-button callback is empty.
        builder.setPositiveButton("知道了") {
            dialog, which ->
        }
        builder.show()
    }

}
