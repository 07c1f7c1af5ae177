/*
 * Answers a web page bridge call with a JSON object of two entries: the stored device token and a
 * fixed version of "1". The incoming data is ignored.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder

import com.google.gson.Gson
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView
import org.json.JSONException

internal object SZReportRecorderActivityConfigAppAction : WVJBWebView.WVJBHandler {

    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
        try {
            val configMap = HashMap<String, Any?>()
            val dataManager = SZDataManagerUtil.getInstance()
            configMap["deviceToken"] = dataManager.deviceToken
            configMap["version"] = "1"
            // Without a callback, the built map is simply dropped.
            callback?.callback(Gson().toJson(configMap))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
