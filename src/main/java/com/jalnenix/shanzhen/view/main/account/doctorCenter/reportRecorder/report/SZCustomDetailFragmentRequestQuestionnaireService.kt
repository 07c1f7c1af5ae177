/*
 * Network service that turns the questionnaire response into display text for the custom detail
 * fragment. On success it reads seven named arrays from the response's result object and writes
 * each one, joined, into the matching text view. A failure leaves the views untouched.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report

import android.content.Context
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork

class SZCustomDetailFragmentRequestQuestionnaireService(private val fragment: SZCustomDetailFragment, private val commonBean: SZCommonBean,
                                                        serviceTag: SZServiceEnum, context: Context?, rootBean: SZRootBean) :
        SZNetwork(serviceTag, context, rootBean) {

    override fun onSucceeded(bean: SZRootBean, result: SZObject) {
        // The result is cast to SZResponse, so any other result type throws here.
        val dataObject = result as SZResponse
        val historyDiseasesJSONArray = dataObject.resultJsonObject.getJSONArray("historyDiseases")
        val lifeHabitJSONArray = dataObject.resultJsonObject.getJSONArray("lifeHabit")
        val recentSymptomJSONArray = dataObject.resultJsonObject.getJSONArray("recentSymptom")
        val familyDiseasesJSONArray = dataObject.resultJsonObject.getJSONArray("familyDiseases")
        val historyOperationsJSONArray = dataObject.resultJsonObject.getJSONArray("historyOperations")
        val takenDrugsJSONArray = dataObject.resultJsonObject.getJSONArray("takenDrugs")
        val specialAttentionJSONArray = dataObject.resultJsonObject.getJSONArray("specialAttention")

        // Each array is joined with a full-width comma and every double quote is stripped, so
        // ["asthma","gout"] shows as asthma，gout. The fragment's views must already be bound,
        // which the fragment ensures by requesting only after onCreateView.
        fragment.historyDiseases_textView!!.text = historyDiseasesJSONArray.join("，").replace("\"", "")
        fragment.lifeHabit_textView!!.text = lifeHabitJSONArray.join("，").replace("\"", "")
        fragment.recentSymptom_textView!!.text = recentSymptomJSONArray.join("，").replace("\"", "")
        fragment.familyDiseases_textView!!.text = familyDiseasesJSONArray.join("，").replace("\"", "")
        fragment.historyOperations_textView!!.text = historyOperationsJSONArray.join("，").replace("\"", "")
        fragment.takenDrugs_textView!!.text = takenDrugsJSONArray.join("，").replace("\"", "")
        fragment.specialAttention_textView!!.text = specialAttentionJSONArray.join("，").replace("\"", "")
    }

    /**
     * Left empty, so on failure the views keep whatever text they had.
     */
    override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

    }
}
