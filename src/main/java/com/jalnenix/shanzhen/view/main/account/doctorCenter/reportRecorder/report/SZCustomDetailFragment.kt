/*
 * Fragment that shows a patient's questionnaire answers in seven text views, filled by a network
 * service it starts once its activity is created. The order code arrives through newInstance and
 * is kept both in a field and in the arguments bundle. The request runs only when a code is
 * present. Views are bound in onCreateView before the request starts, so the service's result can
 * write straight into the public text view fields.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum

class SZCustomDetailFragment : Fragment() {
    private var examOrderCode: String? = null
    var historyDiseases_textView: TextView? = null
    var lifeHabit_textView: TextView? = null
    var recentSymptom_textView: TextView? = null
    var familyDiseases_textView: TextView? = null
    var historyOperations_textView: TextView? = null
    var takenDrugs_textView: TextView? = null
    var specialAttention_textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_szcustom_detail, container, false)
        historyDiseases_textView = view.findViewById(R.id.historyDiseases_textView)
        lifeHabit_textView = view.findViewById(R.id.lifeHabit_textView)
        recentSymptom_textView = view.findViewById(R.id.recentSymptom_textView)
        familyDiseases_textView = view.findViewById(R.id.familyDiseases_textView)
        historyOperations_textView = view.findViewById(R.id.historyOperations_textView)
        takenDrugs_textView = view.findViewById(R.id.takenDrugs_textView)
        specialAttention_textView = view.findViewById(R.id.specialAttention_textView)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // After the system recreates this fragment, the order code comes back from its arguments.
        if (examOrderCode == null) examOrderCode = arguments?.getString("examOrderCode")
        // With no code from either source, no request is made and the views keep their layout
        // text.
        if (examOrderCode != null) {
            requestQuestionnaireService()
        }
    }

    fun requestQuestionnaireService() {
        val commonRequest = SZCommonRequest()
        commonRequest.orderCode = examOrderCode
        val commonBean = SZCommonBean()
        // Both flags are off, so a failed or slow request shows no alert and no loading view.
        commonBean.ifNeedErrorAlert = false
        commonBean.ifNeedLoadingView = false
        commonBean.commonRequest = commonRequest
        // The same bean is passed both as the service's own bean and as its root bean.
        SZCustomDetailFragmentRequestQuestionnaireService(this, commonBean,
                SZCommonServiceEnum.questionnaire, context, commonBean).start()
    }

    companion object {

        /**
         * Use this rather than the bare constructor; without the bundle entry, a recreated
         * fragment would never load its questionnaire.
         */
        fun newInstance(examOrderCode: String): SZCustomDetailFragment {
            val fragment = SZCustomDetailFragment()
            fragment.examOrderCode = examOrderCode
            val bundle = Bundle()
            bundle.putString("examOrderCode", examOrderCode)
            fragment.arguments = bundle
            return fragment
        }
    }
}
