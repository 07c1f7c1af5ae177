/*
 * Lists inbox messages fetched page by page from the doctorInbox service in a pull-to-refresh,
 * load-more list, and opens a report screen when a message is tapped. onCreate makes this activity
 * the XRecyclerView's loading listener and starts a refresh. From then on, onRefresh and
 * onLoadMore drive requestDoctorInboxService, whose callbacks fill the adapter's dataArray and
 * stop the list indicators. The shared currentPage field is reset on refresh, advanced before each
 * load-more and stepped back when that load fails. A tap runs requestRecordOrderService, which
 * launches SZReportRecorderActivity directly, goes through requestQueryReportService for PDF
 * reports, or shows an alert.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.request.SZDoctorInboxRequest
import com.jalnenix.shanzhen.service.business.model.response.SZDoctorInboxResponse
import com.jalnenix.shanzhen.service.business.model.response.SZQueryReportResponse
import com.jalnenix.shanzhen.service.business.model.response.SZRecordOrderResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter.SZDoctorInboxAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZReportChannelFragment
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity
import ezy.ui.view.BadgeButton
import java.io.Serializable

/**
 * Acts as both the list's loading listener and the adapter's item-click listener, so paging and
 * navigation callbacks all land here.
 */
class SZDoctorInboxActivity : SZBaseActivity(), XRecyclerView.LoadingListener, SZDoctorInboxAdapter.OnRecyclerViewItemClickListener {

    private lateinit var toolbarTitleView: TextView
    internal lateinit var mListView: XRecyclerView
    internal lateinit var mAdapter: SZDoctorInboxAdapter
    /**
     * 1-based number of the page last requested; onLoadMore pre-increments it, so after page 1 the
     * next load-more asks for page 2.
     */
    private var currentPage = 1

    companion object {

        internal val TAG = "SZDoctorInboxActivity"
        /**
         * Request code checked in onActivityResult; a result carrying it reloads the list from
         * page 1.
         */
        val MESSAGE_REQUEST_RESULT_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szdoctor_inbox)

        mListView = findViewById<XRecyclerView>(R.id.content_listView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        mListView.setPullRefreshEnabled(true)
        mListView.setLoadingMoreEnabled(true)
        mListView.layoutManager = layoutManager
        mListView.setRefreshProgressStyle(22)
        mListView.setLoadingMoreProgressStyle(7)
        mListView.setLoadingListener(this)
        mAdapter = SZDoctorInboxAdapter(this)
        mAdapter.setOnItemClickListener(this)
        mListView.adapter = mAdapter
        // Triggers the listener's onRefresh, which is how the first page is loaded; no separate
        // initial request is made.
        mListView.refresh()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.text = "消息中心"

        val rightBarButton = toolbar.findViewById<BadgeButton>(R.id.right_bar)
        // INVISIBLE rather than GONE, so the button still takes its place in the toolbar layout.
        rightBarButton.visibility = View.INVISIBLE

        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    /**
     * Builds a paged request for the given page and sends it; the success callback merges the page
     * into the adapter, and the failure callback undoes the page advance.
     */
    fun requestDoctorInboxService(currentPage: Int) {
        val doctorInboxRequest = SZDoctorInboxRequest()
        doctorInboxRequest.currentPage = currentPage.toString()
        // Fixed page size of 15; the page count and totals come back in PAGER_D.
        doctorInboxRequest.pageSize = "15"

        val doctorInboxBean = SZCommonBean()
        // This request asks for no loading view.
        doctorInboxBean.ifNeedLoadingView = false
        doctorInboxBean.doctorInboxRequest = doctorInboxRequest

        object : SZNetwork(SZCommonServiceEnum.doctorInbox, this, doctorInboxBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(SZDoctorInboxActivity.TAG, "onSucceeded")
                val response = result as SZDoctorInboxResponse
                // A missing pager or message list only ends the refresh indicator and leaves the
                // shown data as it was.
                if (response.PAGER_D == null || response.MESSAGE_D == null) {
                    mListView.refreshComplete()
                    return
                }

                //重新加载
                if (response.PAGER_D!!.currentPage == 1) {
                    // The page number returned by the server, not the one requested, decides the
                    // reset: page 1 empties dataArray first, so a refresh replaces the list
                    // instead of appending a second copy.
                    mListView.refreshComplete()
                    mAdapter.dataArray.clear()

                }

                // Later pages are appended after the existing items in server order.
                mAdapter.dataArray.addAll(response.MESSAGE_D!!)

                // With totalPage 3, pages 1 and 2 just end the load-more spinner, while page 3 (or
                // a result with totalData 0) marks the list as having no more pages.
                if (response.PAGER_D!!.currentPage < response.PAGER_D!!.totalPage && response.PAGER_D!!.totalData != 0) {
                    mListView.loadMoreComplete()
                } else {
                    mListView.refreshComplete()
                    mListView.setNoMore(true)
                }

                // A full-set notification covers both the cleared-and-refilled case and the
                // appended case.
                mAdapter.notifyDataSetChanged()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // Inside this callback, currentPage is the method's parameter, the page that
                // failed, while only the activity's field is decremented; a failed page 3 leaves
                // the field at 2.
                Log.d(SZDoctorInboxActivity.TAG, "onFailed")
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView.refreshComplete() else { --this@SZDoctorInboxActivity.currentPage; mListView.loadMoreComplete() }
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code, including the one used to launch the report screen, does not
        // reload the list.
        if (requestCode == SZDoctorInboxActivity.MESSAGE_REQUEST_RESULT_CODE) {
            mListView.refresh()
        }
        Log.d("result", "onActivityResult")
    }

    override fun onRefresh() {
        // A refresh always restarts at page 1, which makes onSucceeded clear the old items.
        currentPage = 1
        requestDoctorInboxService(currentPage)
    }

    override fun onLoadMore() {
        // Advances the field before the request; a failure rolls it back.
        requestDoctorInboxService(++currentPage)
    }

    override fun onItemClick(view: View, item: SZDoctorInboxResponse.MessageItem) {
        // Only the message's order code is passed on; the rest of the message item is not used
        // here.
        requestRecordOrderService(item.orderCode)
    }

    /**
     * Looks up the order behind a message and picks one of three outcomes from the response: query
     * the PDF report, open the recorder screen directly, or alert.
     */
    fun requestRecordOrderService(orderCode: String) {
        val commonRequest = SZCommonRequest()
        commonRequest.orderCode = orderCode

        val commonBean = SZCommonBean()
        commonBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.recordOrder, this, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZRecordOrderResponse
                // isSame 0 lets the report open; any other value shows an alert saying the report
                // can no longer be viewed.
                if (response.isSame == 0) {
                    // PDF reports need a second lookup for the report code and access signature
                    // before the screen can open.
                    if (response.sourceResponse != null && response.sourceResponse!!.hasPdf) {
                        this@SZDoctorInboxActivity.requestQueryReportService(response)
                    } else if (response.sourceResponse != null && response.sourceResponse!!.hasPdf == false && response.sourceResponse!!.hasStructure) {
                        // Structure-only reports open the recorder screen straight away, using
                        // just the fields of this response.
                        val intent = Intent()
                        // Status 2 or 3 is sent as "1"; every other status, including an unset
                        // one, is sent as "0".
                        intent.putExtra("isUploadFinished", if (response.status == 2 || response.status == 3) "1" else "0")
                        intent.putExtra("examineeName", response.examineeName)
                        intent.putExtra("examOrderCode", response.examOrderCode)
                        intent.putExtra("serviceOrderCode", response.serviceOrderCode)
                        // Null audio path and duration become empty strings, so the extras are
                        // never null.
                        intent.putExtra("amrAudioURL", if (response.voiceOriginFilePath != null) response.voiceOriginFilePath else "")
                        intent.putExtra("audioDuration", if (response.audioDuration != null) response.audioDuration else "")
                        intent.putExtra("doctorCode", response.doctorCode)
                        intent.putExtra("reportShowType", response.reportShowType)
                        intent.putExtra("sourceResponse", response.sourceResponse as Serializable?)
                        // reportShowType 0 selects one report page and any other value the other;
                        // both are keyed by the exam order code.
                        if (response.reportShowType == 0) {
                            intent.putExtra("reportURL", "https://reports.example/app/report_v2/detail?orderCode=" + response.examOrderCode)
                        } else {
                            intent.putExtra("reportURL", "https://reports.example/app/report/level2?isDoctor=1&orderCode=" + response.examOrderCode)
                        }
                        intent.setClass(this@SZDoctorInboxActivity, SZReportRecorderActivity::class.java)
                        // Launched for a result with AUDIO_REQUEST_CODE.
                        SZLaunchUtil.launchActivityForResult(this@SZDoctorInboxActivity, intent, SZReportChannelFragment.AUDIO_REQUEST_CODE)

                    } else {
                        // Reached when sourceResponse is null or has neither a PDF nor a
                        // structure.
                        SZAlertWidget(this@SZDoctorInboxActivity).builder()
                                .setTitle("抱歉")
                                .setMessage("报告不存在，请联系服务人员～")
                                .setNegativeButton("知道了", null).show()
                    }


                } else {
                    SZAlertWidget(this@SZDoctorInboxActivity).builder()
                            .setTitle("抱歉")
                            .setMessage("该报告已被转走，无法查看～")
                            .setNegativeButton("知道了", null).show()
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()
    }

    /**
     * Fetches PDF report details for an order already resolved by requestRecordOrderService and
     * launches the recorder screen with both responses merged into one intent.
     */
    fun requestQueryReportService(item: SZRecordOrderResponse) {
        val commonRequest = SZCommonRequest()
        // Queries by the service order code from the earlier response, not by the message's order
        // code.
        commonRequest.orderCode = item.serviceOrderCode

        val commonBean = SZCommonBean()
        commonBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.queryReport, this, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZQueryReportResponse
                // A missing report object, or a null or empty reportCode, shows the not-found
                // alert and launches nothing.
                if (response.REPORT_FILE_BO == null || response.REPORT_FILE_BO!!.reportCode == null || response.REPORT_FILE_BO!!.reportCode!!.length == 0) {
                    SZAlertWidget(this@SZDoctorInboxActivity).builder()
                            .setTitle("抱歉")
                            .setMessage("报告不存在，请联系服务人员～")
                            .setNegativeButton("知道了", null).show()
                    return
                }
                val intent = Intent()
                intent.putExtra("isUploadFinished", if (item.status == 2 || item.status == 3) "1" else "0")
                intent.putExtra("examineeName", item.examineeName)
                intent.putExtra("examOrderCode", item.examOrderCode)
                intent.putExtra("serviceOrderCode", item.serviceOrderCode)
                intent.putExtra("amrAudioURL", if (item.voiceOriginFilePath != null) item.voiceOriginFilePath else "")
                intent.putExtra("audioDuration", if (item.audioDuration != null) item.audioDuration else "")
                intent.putExtra("doctorCode", item.doctorCode)
                intent.putExtra("reportShowType", item.reportShowType)
                intent.putExtra("sourceResponse", item.sourceResponse as Serializable?)
                // The report URL is only added when a structured report also exists; PDF-only
                // reports carry no reportURL extra.
                if (item.sourceResponse != null && item.sourceResponse!!.hasStructure) {
                    if (item.reportShowType == 0) {
                        intent.putExtra("reportURL", "https://reports.example/app/report_v2/detail?orderCode=" + item.examOrderCode)
                    } else {
                        intent.putExtra("reportURL", "https://reports.example/app/report/level2?isDoctor=1&orderCode=" + item.examOrderCode)
                    }
                }
                // These three PDF-specific extras come from the query response; everything above
                // comes from the record-order response.
                intent.putExtra("reportCode", response.REPORT_FILE_BO!!.reportCode)
                intent.putExtra("reportSignature", response.REPORT_ACCESS_SIGN)
                intent.putExtra("reportPages", response.REPORT_FILE_BO!!.reportPages)

                intent.setClass(this@SZDoctorInboxActivity, SZReportRecorderActivity::class.java)
                // Uses the same request code as the structure-only path, so both routes return
                // through onActivityResult in the same way.
                SZLaunchUtil.launchActivityForResult(this@SZDoctorInboxActivity, intent, SZReportChannelFragment.AUDIO_REQUEST_CODE)
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()
    }
}
