/*
 * Receives WeChat SDK callbacks and turns a payment response's error code into a PayResult posted
 * on the default EventBus. onCreate creates the API and hands it the launching intent, and
 * onNewIntent does the same for later intents delivered to an existing instance. The activity
 * finishes after posting a pay result, while responses of other types leave it open.
 */
package com.jalnenix.shanzhen.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.jalnenix.shanzhen.R
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity: Activity(), IWXAPIEventHandler {

    /**
     * These values are posted as EventBus events, so subscribers receive payment outcomes by
     * subscribing to PayResult.
     */
    enum class PayResult {
        success,    // 支付成功
        fail,       // 支付失败
        cancel,     // 支付取消
        error       // 支付错误
    }

    companion object {
        private val LOG_TAG = "WXPayEntryActivity"
    }

    /**
     * Created in onCreate; onNewIntent dereferences it with !!, so it must already exist.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wxpay_entry)

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    /**
     * Requests sent from WeChat are ignored.
     */
    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(baseResp: BaseResp) {
        // 5: 微信支付回调类型
        if (baseResp.type == 5) {
            Log.d(LOG_TAG, "onPayFinish,errCode=" + baseResp.errCode)
            // ERR_OK maps to success, ERR_USER_CANCEL to cancel and ERR_SENT_FAILED to fail.
            when(baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Log.d(LOG_TAG, "支付成功")
                    EventBus.getDefault().post(PayResult.success)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Log.d(LOG_TAG, "支付取消")
                    EventBus.getDefault().post(PayResult.cancel)
                }
                BaseResp.ErrCode.ERR_SENT_FAILED -> {
                    Log.d(LOG_TAG, "支付失败")
                    EventBus.getDefault().post(PayResult.fail)
                }
                // ERR_COMM, and any code not listed here, posts PayResult.error.
                BaseResp.ErrCode.ERR_COMM -> {
                    Log.d(LOG_TAG, "支付问题：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等")
                    EventBus.getDefault().post(PayResult.error)
                }
                else -> EventBus.getDefault().post(PayResult.error)
            }

            // Only pay responses close the screen.
            finish()
        }
    }

}
