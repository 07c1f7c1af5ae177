/*
 * Runs a phone-number login screen: the user asks for an SMS code, enters it, ticks the agreement
 * box and logs in, and on success the session is stored and the page finishes with a result. On
 * creation it fetches two agreement documents one after the other, the second request started from
 * the first one's success. It then decides whether to show a consent dialog by comparing their
 * versions with those kept in SZDataManagerUtil. A login success chains a member-status request
 * that completes the session and closes the page, while an agreement-record request runs
 * alongside. A Timer posts one message per second to a main-thread Handler, which counts the SMS
 * button down from 60 and then restores it.
 */
package com.jalnenix.shanzhen.view.extern.login

import android.content.Intent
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZDateUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZLawAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZLoginResponse
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.service.utils.SZJSONObject
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity

import ezy.ui.view.BadgeButton

import java.util.Timer
import java.util.TimerTask

class SZLoginActivity : SZBaseActivity() {
    /**
     * LOGIN_RESULT_CODE is passed to setResult once login and the member request succeed;
     * HYBRID_REQUEST_CODE is the request code used when the agreement page is launched.
     */
    companion object CODE {
        val LOGIN_RESULT_CODE = 0xc8
        val HYBRID_REQUEST_CODE = 0x3E9
    }

    // View
    private var toolbarTitleView: TextView? = null
    var phoneEditText: EditText? = null// 手机号码
    private var smsCodeBtn: TextView? = null
    private var smsCodeEditText: EditText? = null// 短信验证码框
    private var loginBtn: Button? = null// 登录按钮
    private var protocolCheckBox: CheckBox? = null// 协议确定勾选框
    private var protocolTextView: TextView? = null// 登陆代表同意

    // 短信计时器
    private var smsTimer: Timer? = null
    /**
     * Holds 60 only while no countdown runs. The send button starts a timer only in that state,
     * and the handler puts it back to 60 when the count reaches zero, so taps during a countdown
     * are ignored.
     */
    private var smsCounter = 60     //短信验证码限制60秒

    // 协议模版
    var serviceProtocolModel = SZJSONObject()
    var privacyProtocolModel = SZJSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szlogin)

        // 手机号码框
        phoneEditText = findViewById(R.id.phone_editText) as EditText

        // 发送验证码按钮
        smsCodeBtn = findViewById(R.id.smsCode_TextView) as TextView
        // The listener reads smsCodeEditText, which is assigned further down in onCreate; this
        // works because clicks arrive only after onCreate has finished.
        smsCodeBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // 校验手机号码
                // 验证规则：11位号码
                if (phoneEditText!!.text.length != 11) {
                    Toast.makeText(this@SZLoginActivity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                    return
                }

                // The timer is a daemon thread that fires at once and then every 1000 ms. The
                // first tick therefore turns the button text into 59秒 immediately.
                if (smsCounter == 60) {
                    // 分配空间并启动新线程用于执行计时任务
                    smsTimer = Timer(true)
                    // 发送计时器定时任务
                    smsTimer!!.schedule(SmsTask(), 0L, 1000L)

                    smsCodeEditText!!.requestFocus()

                    // The result of the SMS request is not used, so the countdown runs whatever
                    // the server answers.
                    requestSmsCodeService()
                }
            }
        })

        // 验证码输入框
        smsCodeEditText = findViewById(R.id.smsCode_EditText) as EditText

        // 登录按钮
        loginBtn = findViewById(R.id.login_button) as Button
        // The checks run in order: phone text of exactly 11 characters, code of exactly 6
        // characters, then the agreement box. The first one that fails shows a centred toast and
        // stops before any request. Only lengths are compared, not the characters.
        loginBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // 校验手机号码
                // 验证规则：11位号码
                if (phoneEditText!!.text.length != 11) {
                    Toast.makeText(this@SZLoginActivity, "请输入正确的手机号码", Toast.LENGTH_SHORT).apply {
                        this.setGravity(Gravity.CENTER, 0, 0)
                    }.show()
                    return
                }
                // 校验验证码   6位验证码
                if (smsCodeEditText!!.text.length != 6) {
                    Toast.makeText(this@SZLoginActivity, "请输入正确的验证码", Toast.LENGTH_SHORT).apply {
                        this.setGravity(Gravity.CENTER, 0, 0)
                    }.show()
                    return
                }
                // 确认协议已勾选
                if (!protocolCheckBox!!.isChecked) {
                    Toast.makeText(this@SZLoginActivity, "请勾选协议", Toast.LENGTH_SHORT).apply {
                        this.setGravity(Gravity.CENTER, 0, 0)
                    }.show()
                    return
                }
                // 调用登录接口
                requestLoginService()
            }
        })

        // 协议勾选框
        protocolCheckBox = findViewById(R.id.protocol_checkBox) as CheckBox

        // 协议提示区域
        protocolTextView = findViewById(R.id.protocol_textView) as TextView
        // In this text the user-agreement title starts at index 6 and the privacy title at index
        // 15, after the single 和 at index 14.
        val text = "登录代表同意《示例用户协议》和《隐私政策》"
        // 《示例用户协议》标题在字符串的位置
        val indexOfServiceProtocolTitle = text.indexOf("《示例用户协议》")
        val startOfServiceProtocolTitle = indexOfServiceProtocolTitle.let {
            if (it == -1) {
                0
            } else {
                it
            }
        }
        // The end adds the title's character count, 8 for 《示例用户协议》, giving the span 6 to 14. If
        // the title is not found, both start and end fall back to 0, so the span covers nothing.
        val endOfServiceProtocolTitle = (indexOfServiceProtocolTitle + 8).let {
            if (indexOfServiceProtocolTitle == -1) {
                0
            } else {
                it
            }
        }
        // 《隐私政策》在字符串的位置
        val indexOfPrivacyProtocolTitle = text.indexOf("《隐私政策》")
        val startOfPrivacyProtocolTitle = indexOfPrivacyProtocolTitle.let {
            if (it == -1) {
                0
            } else {
                it
            }
        }
        // The privacy title is 6 characters long, so its span runs from 15 to 21, the end of the
        // text.
        val endOfPrivacyProtocolTitle = (indexOfPrivacyProtocolTitle + 6).let {
            if (indexOfPrivacyProtocolTitle == -1) {
                0
            } else {
                it
            }
        }

        // The colour spans and the clickable spans below use the same start and end pairs, so only
        // the coloured title text reacts to taps.
        val spannableString = SpannableString(text)
        // 文字颜色
        spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.c1_colorPrimary)),
                startOfServiceProtocolTitle,
                endOfServiceProtocolTitle,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.c1_colorPrimary)),
                startOfPrivacyProtocolTitle,
                endOfPrivacyProtocolTitle,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        // 协议标题点击事件
        val serviceClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                serviceProtocolModel.getJSONArray("contentPath")?.let {
                    // The first entry of contentPath is appended to the static host. Until the
                    // protocol response has filled the model there is no path and a tap does nothing.
                    val path = it.get(0) as String
                    val url = "https://static.app.example/$path"
                    gotoProtocolPage(url)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // 设置是否有下划线
                ds.isUnderlineText = false
            }
        }
        // Works like the user-agreement span, but reads privacyProtocolModel. That model is filled
        // only by the second, chained query, so it gets a path later than the first.
        val privacyClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                privacyProtocolModel.getJSONArray("contentPath")?.let {
                    val path = it.get(0) as String
                    val url = "https://static.app.example/$path"
                    gotoProtocolPage(url)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // 设置是否有下划线
                ds.isUnderlineText = false
            }
        }
        spannableString.setSpan(
                serviceClickableSpan,
                startOfServiceProtocolTitle,
                endOfServiceProtocolTitle,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(
                privacyClickableSpan,
                startOfPrivacyProtocolTitle,
                endOfPrivacyProtocolTitle,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the titles
        // would not respond.
        protocolTextView!!.movementMethod = LinkMovementMethod.getInstance()
        protocolTextView!!.text = spannableString

        // 调用协议接口
        requestProtocolService("P0001")
    }

    /**
     * The custom layout is inflated into the toolbar itself, and the title and right button are
     * then looked up inside it. The navigation icon closes the page without setting a result.
     */
    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView!!.text = "登录"
        val rightButton = toolbar.findViewById(R.id.right_bar) as BadgeButton
        // INVISIBLE hides the badge button but keeps its space, so the title's position stays the
        // same.
        rightButton.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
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
        // A countdown still running ends with the page.
        smsTimer?.cancel()
    }

    // 显示协议弹窗
    fun setupLawAlertView() {
        // 通过本地信息判断是授权弹窗还是协议弹窗
        if (SZDataManagerUtil.getInstance().userProtocolStatus == 0 || SZDataManagerUtil.getInstance().userProtocolStatus == 1) {
            // 如果为未授权
            val builder = SZLawAlertWidget(this)
            // Stored status 0 or 1 leads to the authorization dialog, whose title and text come
            // from the user-agreement model. Any other status falls through to the two version
            // checks below.
            val title = serviceProtocolModel.getString("authorizeWarnTitle")
            val message = serviceProtocolModel.getString("authorizeWarnContent")
            val alert = builder.builder(title, message)
            alert.setDisagreeButton(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Declining clears the stored session, explains why with a toast and closes
                    // the login page.
                    SZDataManagerUtil.getInstance().removeSession()
                    Toast.makeText(this@SZLoginActivity, "需要获得同意才可继续使用示例提供的服务", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }).setAgreeButton(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    alert.dismiss()
                    // Agreeing stores both current server versions, so the next comparison finds
                    // them equal and no update dialog follows.
                    SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                    SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                }
            }).show()
        } else {
            // 如果已授权, 但是《用户协议》版本更新
            if (!SZDataManagerUtil.getInstance().serviceProtocolVersion.equals(serviceProtocolModel.getString("protocolVersion"))) {
                // Reached when consent was already given and the stored user-agreement version
                // differs. Because this check comes first, only this dialog shows when both
                // versions changed, and agreeing still stores both versions.
                val builder = SZLawAlertWidget(this)
                val title = serviceProtocolModel.getString("updateWarnTitle")
                val message = serviceProtocolModel.getString("updateWarnContent")
                val alert = builder.builder(title, message)
                alert.setDisagreeButton(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        SZDataManagerUtil.getInstance().removeSession()
                        Toast.makeText(this@SZLoginActivity, "需要获得同意才可继续使用示例提供的服务", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }).setAgreeButton(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        alert.dismiss()
                        SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                        SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                    }
                }).show()
            } // 如果已授权, 但是《隐私政策》版本更新
            else if (!SZDataManagerUtil.getInstance().privacyProtocolVersion.equals(privacyProtocolModel.getString("protocolVersion"))) {
                // Shown only when the user-agreement version matches but the privacy version
                // differs; its texts come from the privacy model.
                val builder = SZLawAlertWidget(this)
                val title = privacyProtocolModel.getString("updateWarnTitle")
                val message = privacyProtocolModel.getString("updateWarnContent")
                val alert = builder.builder(title, message)
                alert.setDisagreeButton(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        SZDataManagerUtil.getInstance().removeSession()
                        Toast.makeText(this@SZLoginActivity, "需要获得同意才可继续使用示例提供的服务", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }).setAgreeButton(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        alert.dismiss()
                        SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                        SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                    }
                }).show()
            }
        }
    }

    // 点击协议跳转
    fun gotoProtocolPage(url: String) {
        // 跳转到 hybrid 协议模版展示界面
        val intent = Intent()
        // The URL travels under the "h5URL" extra to SZHybridActivity, which is started for a
        // result with HYBRID_REQUEST_CODE.
        intent.putExtra("h5URL", url)
        intent.setClass(applicationContext, SZHybridActivity::class.java)
        SZLaunchUtil.launchActivityForResult(this@SZLoginActivity, intent, HYBRID_REQUEST_CODE)
    }

    // 记录用户读过
    fun requestProtocolRecordService() {
        // Both agreement codes go in one comma-joined string, so one request records consent to
        // the two documents after login.
        val commonRequest = SZCommonRequest()
        commonRequest.contentType = 1;
        commonRequest.protocolCode = "P0001,P0008"
        val bean = SZCommonBean()
        bean.ifNeedErrorAlert = false
        bean.ifNeedLoadingView = false
        bean.commonRequest = commonRequest
        // Both callbacks are empty and neither error alerts nor loading views are requested, so
        // the user sees nothing of this call.
        object : SZNetwork(SZCommonServiceEnum.protocolRecord, this@SZLoginActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    // 协议查询
    fun requestProtocolService(code: String) {
        // No loading view or error alert is shown for this query. The code argument selects which
        // model a success fills.
        val commonRequest = SZCommonRequest()
        commonRequest.contentType = 1;
        commonRequest.protocolCode = code
        val bean = SZCommonBean()
        bean.ifNeedErrorAlert = false
        bean.ifNeedLoadingView = false
        bean.commonRequest = commonRequest
        object : SZNetwork(SZCommonServiceEnum.protocol, this@SZLoginActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse
                // The P0001 success starts the P0008 query, so the privacy model is always filled
                // after the user-agreement model.
                if (code == "P0001") {
                    serviceProtocolModel = response.resultJsonObject

                    // A stored version of "0" is replaced by the server's version at once. On a
                    // first run the comparison therefore finds them equal and shows no update
                    // dialog for this document.
                    if (SZDataManagerUtil.getInstance().serviceProtocolVersion.equals("0")) {
                        SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                    }

                    // Chaining here is what makes setupLawAlertView run with both models loaded.
                    requestProtocolService("P0008")
                } else if (code == "P0008") {
                    privacyProtocolModel = response.resultJsonObject

                    if (SZDataManagerUtil.getInstance().privacyProtocolVersion.equals("0")) {
                        SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                    }

                    // Status is reset to 0 only when both stored versions differ. For example,
                    // stored 2 and 3 against server 4 and 5 gives status 0 and the authorization
                    // dialog. If only one differs, the status stays and the matching update dialog
                    // appears.
                    if (!SZDataManagerUtil.getInstance().serviceProtocolVersion.equals(serviceProtocolModel.getString("protocolVersion")) &&
                            !SZDataManagerUtil.getInstance().privacyProtocolVersion.equals(privacyProtocolModel.getString("protocolVersion"))) {
                        SZDataManagerUtil.getInstance().userProtocolStatus = 0
                    }
                    setupLawAlertView()
                }
            }

            /**
             * An empty failure handler ends the chain here, so no later query or dialog follows.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    // 发送验证码
    fun requestSmsCodeService() {
        // Sends the number as typed; the button handler has already checked that it is 11
        // characters long.
        val request = SZCommonRequest()
        request.mobile = phoneEditText!!.text.toString()
        val bean = SZCommonBean()
        bean.ifNeedLoadingView = false
        bean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.smsCode, this@SZLoginActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    // 登录
    fun requestLoginService() {
        // Unlike the other requests, this bean keeps its default loading and error settings.
        val request = SZCommonRequest()
        request.mobile = phoneEditText!!.text.toString()
        request.verifyCode = smsCodeEditText!!.text.toString()
        val bean = SZCommonBean()
        bean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.login, this@SZLoginActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZLoginResponse
                // The fifth session value is written as "0" here; requestVipService rewrites the
                // session with the server's szVip once it answers. The doctor flag is stored as
                // "1" or "0".
                SZDataManagerUtil.getInstance().setSession(
                        response.LOGIN_D.maskMobile,
                        response.LOGIN_D.szUserId,
                        response.LOGIN_D.szUserToken,
                        response.LOGIN_D.szMemberCode.toString(),
                        "0",
                        if (response.LOGIN_D.isDoctor) "1" else "0")
                SZDataManagerUtil.getInstance().phoneNumber = phoneEditText!!.text.toString()
                // The login time is stored in seconds together with the number as typed, not the
                // masked one.
                SZDataManagerUtil.getInstance().sessionTimestamp = SZDateUtil.getCurrentTimeSeconds()
                // 请求vip状态
                requestVipService()
                // 请求记录用户同意协议
                requestProtocolRecordService()
            }

            /**
             * A failed login leaves the page open with no session stored.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    // 会员中心
    fun requestVipService() {
        // Runs only after a successful login. Its success is what closes the login page.
        val request = SZCommonRequest()
        val bean = SZCommonBean()
        bean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.vip, this@SZLoginActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse
                val jsonObject = response.resultJsonObject.getJSONObject("MEMBER_D")
                // Every other session value is read back from what the login success stored, so
                // this call must follow setSession there. Only the VIP value is replaced, with
                // MEMBER_D.szVip turned into a string.
                SZDataManagerUtil.getInstance().setSession(
                        SZDataManagerUtil.getInstance().maskMobile,
                        SZDataManagerUtil.getInstance().userId,
                        SZDataManagerUtil.getInstance().userToken,
                        SZDataManagerUtil.getInstance().memberCode,
                        jsonObject.getInt("szVip").toString(),
                        SZDataManagerUtil.getInstance().isDoctor)
                // 从登录页跳转
                val intent = Intent()
                intent.putExtra("pageName", "SZLoginActivity")
                // The caller receives LOGIN_RESULT_CODE with pageName set to "SZLoginActivity",
                // and the page then finishes.
                setResult(LOGIN_RESULT_CODE, intent)
                finish()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    // MARK: - Handler

    //  计时任务
    inner class SmsTask : TimerTask() {
        /**
         * Runs on the timer's thread, so it only posts a message with what = 1. All view and
         * counter changes happen in the handler on the main thread.
         */
        override fun run() {
            val message = Message()
            message.what = 1 // 消息的标识
            handler.sendMessage(message)
        }
    }

    // MARK: - 更新发送倒计时
    internal val handler: Handler = object : Handler() {
        // The Handler is created while the activity is constructed, which binds it to the main
        // looper, so the button text can be changed here.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // 1: 默认定时任务
                1 -> {
                    smsCounter -= 1
                    // Each tick takes one off the counter. After 60 ticks it reaches 0, the timer
                    // is cancelled and cleared, and the counter is reset to 60, which allows a new
                    // request.
                    if (smsCounter == 0 && smsTimer != null) {
                        // 关闭任务
                        smsTimer!!.cancel()
                        smsTimer = null
                        smsCounter = 60
                    }

                    // A counter back at 60 restores the button text; any other value shows the
                    // seconds left, for example 42秒.
                    if (smsCounter == 60) {
                        smsCodeBtn!!.text = "获取验证码"
                    } else {
                        smsCodeBtn!!.text = "" + smsCounter + "秒"
                    }
                }
            }
        }
    }
}
