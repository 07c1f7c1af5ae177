/*
 * A paged list of insurance-channel reports for the doctor center, loaded into an XRecyclerView
 * whose pull-to-refresh and load-more gestures call back into this fragment. onRefresh and
 * onLoadMore set the shared currentPage and call requestInsuranceChannelService. Each answer posts
 * an SZChannelEvent carrying pageNo 1 and the channel's two counts, then clears, appends or ends
 * the list. A tapped row either fetches its PDF report details first or goes straight to
 * SZReportRecorderActivity with a structured-report address, and otherwise shows an alert that the
 * report does not exist.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZQueryReportResponse
import com.jalnenix.shanzhen.service.business.model.response.SZReportChannelResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter.SZInsuranceChannelAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity

import org.greenrobot.eventbus.EventBus

class SZInsuranceChannelFragment : Fragment(), XRecyclerView.LoadingListener, SZInsuranceChannelAdapter.OnRecyclerViewItemClickListener {

    private var mContentView: View? = null

    private var mListView: XRecyclerView? = null
    private var mAdapter: SZInsuranceChannelAdapter? = null
    /**
     * Next page to ask for: reset to 1 by onRefresh, raised before each load-more request, and
     * lowered again when a later page fails.
     */
    private var currentPage = 1


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view re-creation, so returning to this fragment reuses
        // the rows already loaded and does not start a new first-page load.
        if (mContentView == null) {
            initView(inflater, container)
        }
        return mContentView
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        mContentView = inflater.inflate(R.layout.fragment_szinsurance_channel, container, false)
        mListView = mContentView!!.findViewById(R.id.content_listView)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        mListView!!.setPullRefreshEnabled(true)
        mListView!!.setLoadingMoreEnabled(true)
        mListView!!.layoutManager = layoutManager
        mListView!!.setRefreshProgressStyle(22)
        mListView!!.setLoadingMoreProgressStyle(25)
        // The listener must be set before refresh() below, since that call reaches onRefresh
        // through it and so loads page 1.
        mListView!!.setLoadingListener(this)
        mAdapter = SZInsuranceChannelAdapter(this.context)
        mAdapter!!.setOnItemClickListener(this)
        mListView!!.adapter = mAdapter

        mListView!!.refresh()
    }

    /**
     * The currentPage parameter shadows the field, so inside the callbacks below a bare
     * currentPage is the page this call asked for, not the fragment's counter.
     */
    fun requestInsuranceChannelService(currentPage: Int) {
        val request = SZCommonRequest()
        request.currentPage = currentPage
        // Asks for 15 rows per page.
        request.pageSize = 15
        request.bizType = 2

        val requestBean = SZCommonBean()
        requestBean.ifNeedLoadingView = false
        requestBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.insuranceChannel, this.activity, requestBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val reportResponse = result as SZReportChannelResponse
                //发布page事件
                EventBus.getDefault().post(SZChannelEvent(1, reportResponse.totalNum, reportResponse.MONTH_READ_COUNT_D))
                // Without pager data there is no way to tell which page this is, so the list stops
                // both indicators and reports no more pages, leaving the rows already shown
                // untouched.
                if (null == reportResponse.PAGER_D || null == reportResponse.REPORT_D) {
                    mListView!!.refreshComplete()
                    mListView!!.setNoMore(true)
                    return
                }
                // The old rows are cleared when page 1 comes back, even with no data. Pages after
                // the first are appended to what is already shown.
                if (reportResponse.PAGER_D.currentPage == 1) {
                    //刷新操作，列表先置空，再添加
                    if (mAdapter!!.dataArray != null && !mAdapter!!.dataArray.isEmpty()) mAdapter!!.dataArray.clear()

                    mListView!!.refreshComplete()
                }
                // Rows are appended to the adapter's own list; on page 1 this follows the clear
                // above, so a refresh replaces the list rather than duplicating it.
                mAdapter!!.dataArray.addAll(reportResponse.REPORT_D)

                // For example, page 2 of 3 with 40 rows in total only ends the load-more spinner,
                // so the next pull asks for page 3. Page 3 of 3, or any page with totalData 0,
                // ends loading and shows no more pages.
                if (reportResponse.PAGER_D.currentPage < reportResponse.PAGER_D.totalPage && reportResponse.PAGER_D.totalData != 0) {
                    //当前页数不满足总页面时，显示上拉加载
                    mListView!!.loadMoreComplete()
                } else {
                    //否则显示完成
                    mListView!!.refreshComplete()
                    mListView!!.setNoMore(true)
                }
                mAdapter!!.notifyDataSetChanged()
            }

            /**
             * For a failed first page only the refresh indicator is stopped. For a later page the
             * fragment counter is stepped back by one, so the next load-more asks for the same
             * page again.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView!!.refreshComplete() else { --this@SZInsuranceChannelFragment.currentPage; mListView!!.loadMoreComplete() }
            }
        }.start()

    }

    /**
     * Looks up the PDF report for the row's serviceOrderCode and, when a report code comes back,
     * opens the recorder screen with both the row's fields and the returned report code, signature
     * and page count.
     */
    fun requestQueryReportService(item: SZReportChannelResponse.ReportItem) {
        val request = SZCommonRequest()
        request.orderCode = item.serviceOrderCode
        val requestBean = SZCommonBean()
        requestBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.queryReport, this.activity, requestBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // An answer that arrives after the doctor has left opens nothing.
                if (activity == null) return
                val reportResponse = result as SZQueryReportResponse
                // A missing file object, a null report code or an empty report code all lead to
                // the "report does not exist" alert instead of opening the recorder.
                if (null != reportResponse.REPORT_FILE_BO && null != reportResponse.REPORT_FILE_BO.reportCode && !reportResponse.REPORT_FILE_BO.reportCode.isEmpty()) {
                    val intent = Intent()
                    intent.putExtra("reportAssessClass", item.reportAssessClass)
                    intent.putExtra("reportAssessWarning", item.reportAssessWarning)
                    // Only a status of 2 or 3 counts as upload finished; the flag is passed as the
                    // string "1" or "0".
                    intent.putExtra("isUploadFinished", if (item.status == 2 || item.status == 3) "1" else "0")

                    // For example, name A, gender 女 and age 30 give "A（女/30岁）", and with no gender
                    // the result is "A（30岁）".
                    var genderPart = if (item.gender != null) item.gender + "/" else ""
                    intent.putExtra("examineeName", item.examineeName + "（" + genderPart + item.age + "岁）")//姓名（性别+年龄）

                    intent.putExtra("isExamConsult", item.isExamConsult)
                    intent.putExtra("examOrderCode", item.examOrderCode)
                    intent.putExtra("serviceOrderCode", item.serviceOrderCode)
                    //语音文件
                    intent.putExtra("amrAudioURL", if (item.voiceOriginFilePath != null) item.voiceOriginFilePath else "")
                    //语音时长
                    intent.putExtra("audioDuration", if (item.audioDuration != null && !item.audioDuration.isEmpty()) item.audioDuration else "0")
                    intent.putExtra("doctorCode", item.doctorCode)
                    //报告链接查看
                    intent.putExtra("reportShowType", item.reportShowType)
                    intent.putExtra("sourceResponse", item.sourceResponse)

                    // The structured-report address is added only when the row has a structured
                    // report; reportShowType 0 selects one page layout and any other value selects
                    // the second, both keyed by examOrderCode.
                    if (null != item.sourceResponse && item.sourceResponse.hasStructure) {
                        //查看结构化解读报告
                        if (item.reportShowType == 0) {
                            intent.putExtra("reportURL", "https://app.medreport.example/app/report_v2/detail?orderCode=" + item.examOrderCode)
                        } else {
                            intent.putExtra("reportURL", "https://app.medreport.example/app/report/level2?isDoctor=1&orderCode=" + item.examOrderCode)
                        }
                    }

                    //报告详情
                    intent.putExtra("reportCode", reportResponse.REPORT_FILE_BO.reportCode)
                    intent.putExtra("reportSignature", reportResponse.REPORT_ACCESS_SIGN)
                    intent.putExtra("reportPages", reportResponse.REPORT_FILE_BO.reportPages)

                    intent.putExtra("exposeBrand", item.exposeBrand)

                    intent.setClass(activity, SZReportRecorderActivity::class.java)
                    // The recorder is started for a result under AUDIO_REQUEST_CODE.
                    SZLaunchUtil.launchActivityForResult(activity, intent, AUDIO_REQUEST_CODE)

                } else {
                    SZAlertWidget(context).builder()
                            .setTitle("抱歉")
                            .setMessage("报告不存在，请联系服务人员～")
                            .setNegativeButton("知道了", null).show()
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()

    }

    override fun onRefresh() {
        currentPage = 1
        requestInsuranceChannelService(currentPage)
    }

    override fun onLoadMore() {
        // Pre-increment: the counter is raised first, so the request asks for the page after the
        // last one loaded.
        requestInsuranceChannelService(++currentPage)
    }

    /**
     * There are three cases: a row with a PDF needs a network lookup first, a row with only a
     * structured report opens the recorder directly without report code, signature or pages, and
     * anything else shows the alert.
     */
    override fun onItemClick(view: View, item: SZReportChannelResponse.ReportItem) {

        if (null != item.sourceResponse && item.sourceResponse.hasPdf) {
            //有pdf报告
            requestQueryReportService(item)

        } else if (null != item.sourceResponse && !item.sourceResponse.hasPdf && item.sourceResponse.hasStructure) {
            //无pdf报告，有结构化报告
            val intent = Intent()
            intent.putExtra("reportAssessClass", item.reportAssessClass)
            intent.putExtra("reportAssessWarning", item.reportAssessWarning)
            intent.putExtra("isUploadFinished", if (item.status == 2 || item.status == 3) "1" else "0")
            var genderPart = if (item.gender != null) item.gender + "/" else ""
            intent.putExtra("examineeName", item.examineeName + "（" + genderPart + item.age + "岁）")//姓名（性别+年龄）
            intent.putExtra("examOrderCode", item.examOrderCode)
            intent.putExtra("serviceOrderCode", item.serviceOrderCode)
            //语音文件
            intent.putExtra("amrAudioURL", if (item.voiceOriginFilePath != null) item.voiceOriginFilePath else "")
            //语音时长
            intent.putExtra("audioDuration", if (item.audioDuration != null) item.audioDuration else "")
            intent.putExtra("doctorCode", item.doctorCode)
            //报告链接查看
            intent.putExtra("reportShowType", item.reportShowType)
            intent.putExtra("sourceResponse", item.sourceResponse)

            //查看结构化解读报告
            if (item.reportShowType == 0) {
                intent.putExtra("reportURL", "https://app.medreport.example/app/report_v2/detail?orderCode=" + item.examOrderCode)
            } else {
                intent.putExtra("reportURL", "https://app.medreport.example/app/report/level2?isDoctor=1&orderCode=" + item.examOrderCode)
            }
            intent.putExtra("exposeBrand", item.exposeBrand)

            intent.setClass(activity, SZReportRecorderActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity, intent, SZReportChannelFragment.AUDIO_REQUEST_CODE)

        } else {
            SZAlertWidget(context).builder()
                    .setTitle("抱歉")
                    .setMessage("报告不存在，请联系服务人员～")
                    .setNegativeButton("知道了", null).show()
        }
    }

    /**
     * Request codes used when starting other screens for a result: 1004 for insurance and 1002 for
     * audio.
     */
    companion object {

        private val TAG = "SZInsuranceChannelFragment"

        val INSURANCE_REQUEST_CODE = 1004
        val AUDIO_REQUEST_CODE = 1002
    }

}
