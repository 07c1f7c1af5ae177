/*
 * Acts as a broadcast receiver whose report-opening logic lives in two chained network calls that
 * feed SZReportRecorderActivity. requestRecordOrderService sends the recordOrder service for an
 * order code, and its success callback picks a path from the returned SZRecordOrderResponse. A
 * report with a PDF goes on to requestQueryReportService, which needs the queryReport answer
 * before it opens the activity. A report with only structured data opens the activity at once.
 * Both paths fill the intent from the same record-order response, so its field values reach the
 * activity unchanged except for the null and status conversions.
 */
package com.jalnenix.shanzhen.extern.core.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZQueryReportResponse
import com.jalnenix.shanzhen.service.business.model.response.SZRecordOrderResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity

import java.io.Serializable

/**
 * 自定义接收器
 */
class MyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
    }

    private fun processCustomMessage(context: Context, bundle: Bundle) {}

    /**
     * Wraps the order code in an SZCommonRequest inside an SZCommonBean, then starts an anonymous
     * SZNetwork for recordOrder, so the result is handled in its callbacks.
     */
    fun requestRecordOrderService(context: Context, orderCode: String) {
        val request = SZCommonRequest()
        request.orderCode = orderCode

        val serviceBean = SZCommonBean()
        serviceBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.recordOrder, context, serviceBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // The recordOrder result is cast straight to SZRecordOrderResponse; any other
                // result type would throw here.
                val responseBean = result as SZRecordOrderResponse
                // Only isSame equal to 0 lets the report open; any other value shows a toast
                // saying the report has been transferred away and cannot be viewed.
                if (responseBean.isSame == 0) {
                    // A PDF takes priority over structured data. If sourceResponse is null, or has
                    // neither a PDF nor structured data, neither branch runs and nothing is shown.
                    if (responseBean.sourceResponse != null && responseBean.sourceResponse.hasPdf) {
                        // 1. 查询报告文档码
                        requestQueryReportService(context, responseBean)
                    } else if (responseBean.sourceResponse != null && !responseBean.sourceResponse.hasPdf && responseBean.sourceResponse.hasStructure) {
                        val intent = Intent()
                        // Status is passed on as a string flag, for example status 3 gives "1" and
                        // status 1 gives "0".
                        intent.putExtra("isUploadFinished", if (responseBean.status == 2 || responseBean.status == 3) "1" else "0")
                        intent.putExtra("examineeName", responseBean.examineeName)
                        intent.putExtra("examOrderCode", responseBean.examOrderCode)
                        intent.putExtra("serviceOrderCode", responseBean.serviceOrderCode)
                        // Null audio fields become empty strings, so the activity always receives
                        // a string for these keys.
                        intent.putExtra("amrAudioURL", if (responseBean.voiceOriginFilePath != null) responseBean.voiceOriginFilePath else "")
                        intent.putExtra("audioDuration", if (responseBean.audioDuration != null) responseBean.audioDuration else "")
                        intent.putExtra("doctorCode", responseBean.doctorCode)
                        // The cast lets the object travel as a Serializable extra; a null
                        // sourceResponse passes through as null.
                        intent.putExtra("sourceResponse", responseBean.sourceResponse as Serializable?)
                        // reportShowType 0 selects one report page and any other value selects the
                        // other; both URLs end with the exam order code.
                        if (responseBean.reportShowType == 0) {
                            intent.putExtra("reportURL", "https://reports.example/app/report_v2/detail?orderCode=" + responseBean.examOrderCode)
                        } else {
                            intent.putExtra("reportURL", "https://reports.example/app/report/level2?isDoctor=1&orderCode=" + responseBean.examOrderCode)
                        }
                        intent.putExtra("reportShowType", responseBean.reportShowType)
                        intent.putExtra("exposeBrand", responseBean.exposeBrand)
                        intent.setClass(context, SZReportRecorderActivity::class.java)
                        context.startActivity(intent)
                    }
                } else {
                    Toast.makeText(context, "该报告已被转走，无法查看～", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    /**
     * Reached from the PDF branch above. It queries by serviceOrderCode, not examOrderCode, and
     * opens the activity only when a report code comes back.
     */
    fun requestQueryReportService(context: Context, item: SZRecordOrderResponse) {
        val request = SZCommonRequest()
        request.orderCode = item.serviceOrderCode

        val serviceBean = SZCommonBean()
        serviceBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.queryReport, context, serviceBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val responseBean = result as SZQueryReportResponse
                // A missing file object, or a null or empty reportCode, shows a "report does not
                // exist, contact service staff" toast and stops before any intent is built.
                if (responseBean.REPORT_FILE_BO == null || responseBean.REPORT_FILE_BO.reportCode == null || responseBean.REPORT_FILE_BO.reportCode.isEmpty()) {
                    Toast.makeText(context, "报告不存在，请联系服务人员～", Toast.LENGTH_SHORT).show()
                    return
                }

                // 2. 调起
                val intent = Intent()
                // These extras repeat the structure path's values from the record-order item. The
                // queryReport answer adds reportCode, reportSignature and reportPages.
                intent.putExtra("isUploadFinished", if (item.status == 2 || item.status == 3) "1" else "0")
                intent.putExtra("examineeName", item.examineeName)
                intent.putExtra("examOrderCode", item.examOrderCode)
                intent.putExtra("serviceOrderCode", item.serviceOrderCode)
                intent.putExtra("amrAudioURL", if (item.voiceOriginFilePath != null) item.voiceOriginFilePath else "")
                intent.putExtra("audioDuration", if (item.audioDuration != null) item.audioDuration else "")
                intent.putExtra("doctorCode", item.doctorCode)
                intent.putExtra("reportShowType", item.reportShowType)
                intent.putExtra("reportCode", responseBean.REPORT_FILE_BO.reportCode)
                intent.putExtra("sourceResponse", item.sourceResponse as Serializable?)
                // reportURL is set only when structured data exists, so a PDF-only report reaches
                // the activity without this extra.
                if (item.sourceResponse != null && item.sourceResponse.hasStructure) {
                    if (item.reportShowType == 0) {
                        intent.putExtra("reportURL", "https://reports.example/app/report_v2/detail?orderCode=" + item.examOrderCode)
                    } else {
                        intent.putExtra("reportURL", "https://reports.example/app/report/level2?isDoctor=1&orderCode=" + item.examOrderCode)
                    }
                }
                intent.putExtra("reportSignature", responseBean.REPORT_ACCESS_SIGN)
                intent.putExtra("reportPages", responseBean.REPORT_FILE_BO.reportPages)
                intent.putExtra("exposeBrand", item.exposeBrand)
                intent.setClass(context, SZReportRecorderActivity::class.java)
                context.startActivity(intent)
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    companion object {
        private const val TAG = "JIGUANG-MyReceiver"

        private fun printBundle(bundle: Bundle): String {
            val sb = StringBuilder()
            return sb.toString()
        }
    }
}
