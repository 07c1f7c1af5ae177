/*
 * Handles a web page bridge call whose data is JSON text with an "action" field. It replies with
 * the stored session only when that action is "SESSION" and a callback was given.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder

import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView
import com.jalnenix.shanzhen.service.utils.SZJSONObject
import org.json.JSONException

internal object SZReportRecorderActivityConfigSessionAction : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
        try {
            val jsonObject = SZJSONObject(data!!.toString())
            val action = jsonObject.getString("action").toString()
            // Any other action value, including a different letter case, gets no reply at all.
            when (action) {
                "SESSION" -> // 获取session
                        if (callback != null) {
                            val dataManager = SZDataManagerUtil.getInstance()
                            callback.callback(dataManager.session)
                        }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
