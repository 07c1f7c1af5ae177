/*
 * Shows a payment screen for one order: it loads the amount and service name, lets the user pick
 * WeChat or Alipay, and starts the chosen payment. onCreate reads the orderCode and payOrderCode
 * extras, wires the two option rows that set selectRow, and calls askCashier. The button calls
 * payOrder with a pay type taken from selectRow. The WeChat result comes back as an EventBus
 * event, and the Alipay result comes from a worker thread through mHandler. Both success paths
 * either call syncPay or open SZPaySucceedActivity directly, and a RESULT_OK from that screen is
 * passed back before this one closes.
 */
package com.jalnenix.shanzhen.view.extern.pay

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.tencent.mm.sdk.modelpay.PayReq
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.core.aliPay.PayResult
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.wxapi.WXPayEntryActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SZPayActivity : SZBaseActivity() {
    private lateinit var priceTextView: TextView
    private lateinit var orderTextView: TextView
    private lateinit var wxView: View
    private lateinit var wxCheckImageView: ImageView
    private lateinit var aliView: View
    private lateinit var aliCheckImageView: ImageView
    private lateinit var nextBtn: Button
    private lateinit var toolbarTitleView: TextView

    /**
     * 0 means WeChat and 1 means Alipay; because it starts at 0, pressing the button without
     * tapping a row requests WXPAY.
     */
    private var selectRow = 0
    /**
     * Both codes stay empty strings when the intent lacks the extra; the success paths test their
     * lengths to choose between syncPay and the direct success screen.
     */
    var orderCode = ""
    var payOrderCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szpay)
        // Needed so onEventMainThread receives WeChat results; it is paired with unregister in
        // onDestroy so the bus drops its reference to a destroyed activity.
        EventBus.getDefault().register(this)

        if (intent.hasExtra("orderCode")) {
            orderCode = intent.getStringExtra("orderCode")
        }

        if (intent.hasExtra("payOrderCode")) {
            payOrderCode = intent.getStringExtra("payOrderCode")
        }

        priceTextView = findViewById(R.id.price_textView)
        orderTextView = findViewById(R.id.order_textView)

        wxCheckImageView = findViewById(R.id.wxcheck_imageView)
        wxView = findViewById(R.id.bg1_view)
        // Each row swaps both check images so only one shows as selected, then records the choice
        // in selectRow.
        wxView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                wxCheckImageView.setImageDrawable(ContextCompat.getDrawable(this@SZPayActivity, R.mipmap.btn_check_selected))
                // aliCheckImageView is assigned further down, but no click can arrive before
                // onCreate returns, so it is set by the time this runs.
                aliCheckImageView.setImageDrawable(ContextCompat.getDrawable(this@SZPayActivity, R.mipmap.btn_check_normal))
                selectRow = 0
            }
        })

        aliCheckImageView = findViewById(R.id.alicheck_imageView)
        aliView = findViewById(R.id.bg2_view)
        aliView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                wxCheckImageView.setImageDrawable(ContextCompat.getDrawable(this@SZPayActivity, R.mipmap.btn_check_normal))
                aliCheckImageView.setImageDrawable(ContextCompat.getDrawable(this@SZPayActivity, R.mipmap.btn_check_selected))
                selectRow = 1
            }
        })

        nextBtn = findViewById(R.id.sz_button)
        nextBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requestPayOrderService()
            }
        })

        // Called at once with whatever codes the intent supplied, so the price and service name
        // appear without user action.
        requestAskCashierService()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.text = "支付"

        // Back navigation finishes without setting a result.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    private fun requestPayOrderService() {
        var request = SZCommonRequest()
        request.orderCode = orderCode
        request.payOrderCode = payOrderCode
        // Any selectRow other than 0 maps to ALIPAY.
        request.payType = if (selectRow == 0) "WXPAY" else "ALIPAY"

        var bean = SZCommonBean()
        bean.commonRequest = request
        var network = object : SZNetwork(SZCommonServiceEnum.payOrder, this@SZPayActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                var response = result as SZResponse
                // Branches on the captured request.payType, not on selectRow, so a row tap after
                // sending cannot change how the response is read.
                when (request.payType) {
                    "WXPAY" -> {
                        // For WeChat, prePayData is read as a JSON object whose fields fill the
                        // PayReq one to one, with packageStr going to packageValue and paySign
                        // going to sign.
                        var wx = response.resultJsonObject.getJSONObject("prePayData")
                        val msgApi = WXAPIFactory.createWXAPI(this@SZPayActivity, null)
                        msgApi.registerApp("YOUR_WECHAT_APP_ID")
                        var req = PayReq()
                        req.appId = wx.getString("appId")
                        req.partnerId = wx.getString("partnerId")
                        req.prepayId = wx.getString("prepayId")
                        req.packageValue = wx.getString("packageStr")
                        req.nonceStr = wx.getString("nonceStr")
                        req.timeStamp = wx.getString("timeStamp")
                        req.sign = wx.getString("paySign")
                        // Only hands the request to WeChat; the outcome arrives later through
                        // onEventMainThread, not here.
                        msgApi.sendReq(req)
                    }
                    "ALIPAY" -> {
                        // For Alipay, prePayData is read as a single string and passed unchanged
                        // to payV2.
                        val orderInfo = response.resultJsonObject.getString("prePayData")
                        // payV2 waits for the payment to finish, so it runs on a new thread and
                        // posts its result map to mHandler rather than touching views itself.
                        val payRunnable = Runnable {
                            // 构造PayTask 对象
                            val alipay = PayTask(this@SZPayActivity)
                            // 调用支付接口，获取支付结果
                            val result = alipay.payV2(orderInfo, true)
                            val msg = Message()
                            msg.what = SDK_PAY_FLAG
                            msg.obj = result
                            mHandler.sendMessage(msg)
                        }
                        val payThread = Thread(payRunnable)
                        payThread.start()
                    }
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }
        network.start()
    }

    private val SDK_PAY_FLAG = 1
    /**
     * Created during activity construction with no explicit Looper, so it uses the main thread's
     * looper and handleMessage runs on the main thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val result = msg.obj as Map<String, String>
                    val payResult = PayResult(result)
                    val resultStatus = payResult.resultStatus
                    // Only status "9000" continues to the success path; "6001" and any other
                    // status leave the user on this screen with no message.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // With orderCode "" and payOrderCode "P1", syncPay is asked for the order
                        // code. With orderCode "A1", the success screen opens directly. If both
                        // are empty, the else branch runs with an empty orderCode.
                        if (orderCode.length == 0 && payOrderCode.length != 0) {
                            requestSyncPayResultService()
                        }
                        else {
                            val intent = Intent()
                            intent.putExtra("orderCode", orderCode)
                            intent.putExtra("isFree", false)
                            intent.setClass(this@SZPayActivity, SZPaySucceedActivity::class.java)
                            // All three success launches use the same request code, so
                            // onActivityResult handles them in one place.
                            startActivityForResult(intent, PAY_SUCCEED_REQUEST_CODE)
                        }
                    }
                    else if (TextUtils.equals(resultStatus, "6001")) {
                        // "支付取消"
                    }
                }
                else -> {
                }
            }
        }
    }

    @Subscribe
    fun onEventMainThread(payResultResult: WXPayEntryActivity.PayResult) {
        // Uses the same branching as the Alipay handler; cancel, fail and any other value do
        // nothing.
        when (payResultResult) {
            WXPayEntryActivity.PayResult.success -> {
                if (orderCode.length == 0 && payOrderCode.length != 0) {
                    requestSyncPayResultService()
                }
                else {
                    val intent = Intent()
                    intent.putExtra("orderCode", orderCode)
                    intent.putExtra("isFree", false)
                    intent.setClass(this, SZPaySucceedActivity::class.java)
                    startActivityForResult(intent, PAY_SUCCEED_REQUEST_CODE)
                }
            }
            WXPayEntryActivity.PayResult.cancel -> {
            }
            WXPayEntryActivity.PayResult.fail -> {
            }
            else -> {}
        }
    }

    /**
     * Sends both codes and fills the price and order labels from payAmtStr and serviceName; on
     * failure the labels keep their layout text.
     */
    private fun requestAskCashierService() {
        var request = SZCommonRequest()
        request.orderCode = orderCode
        request.payOrderCode = payOrderCode

        var bean = SZCommonBean()
        bean.commonRequest = request
        var network = object : SZNetwork(SZCommonServiceEnum.askCashier, this@SZPayActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                var response = result as SZResponse
                priceTextView.text = response.resultJsonObject.getString("payAmtStr")
                orderTextView.text = response.resultJsonObject.getString("serviceName")
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }
        network.start()
    }

    /**
     * Sends only payOrderCode and opens the success screen with the orderCode the server returns.
     */
    internal fun requestSyncPayResultService() {
        var request = SZCommonRequest()
        request.payOrderCode = payOrderCode

        var bean = SZCommonBean()
        bean.commonRequest = request
        var payThread = object : SZNetwork(SZCommonServiceEnum.syncPay, this@SZPayActivity, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                var response = result as SZResponse
                // This local shadows the orderCode field, which stays empty, so only the launched
                // screen gets the server's value.
                var orderCode = response.resultJsonObject.getString("orderCode")

                var intent = Intent()
                intent.putExtra("orderCode", orderCode)
                intent.putExtra("isFree", false)
                intent.setClass(this@SZPayActivity, SZPaySucceedActivity::class.java)
                startActivityForResult(intent, PAY_SUCCEED_REQUEST_CODE)
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }
        payThread.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request or result codes leave this screen open, for example if the user backs out
        // of the success screen.
        if (requestCode == PAY_SUCCEED_REQUEST_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            // Passes the success screen's data on unchanged to whoever started this activity.
            this.setResult(AppCompatActivity.RESULT_OK, data)
            finish()
            // Clears the exit animation so this screen disappears without a visible transition.
            overridePendingTransition(0,0)
        }
    }

    companion object {
        /**
         * Lets onActivityResult tell returns from SZPaySucceedActivity apart from other results.
         */
        private val PAY_SUCCEED_REQUEST_CODE = 1001
    }
}
