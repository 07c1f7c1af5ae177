/*
 * Shows a doctor's paged report list in a pull-to-refresh, load-more list and opens a tapped
 * report in the recorder screen. A pull-down, or the first refresh, sets the shared page counter
 * to 1, and each load-more raises it by one. Each page is requested through SZNetwork: a
 * successful reply appends rows, clears the old rows when page 1 comes back, and ends the list
 * indicators, while a failed load-more steps the counter back. Every successful list reply also
 * posts an SZChannelEvent on the default EventBus. A tap on a PDF report first fetches its file
 * details and then launches the recorder, a structure-only report launches it at once, and any
 * other report shows an alert.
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
import com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter.SZReportChannelAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.SZReportRecorderActivity

import org.greenrobot.eventbus.EventBus

/**
 * The fragment is its own list listener, so onRefresh and onLoadMore feed pages to the adapter,
 * and onItemClick is where the adapter reports taps.
 */
class SZReportChannelFragment : Fragment(), XRecyclerView.LoadingListener,
    SZReportChannelAdapter.OnRecyclerViewItemClickListener {

    /**
     * The inflated view is kept between onCreateView calls, so the list, adapter and listeners are
     * built only once for the fragment's lifetime.
     */
    private var mContentView: View? = null
    internal var mAdapter: SZReportChannelAdapter? = null
    internal lateinit var mListView: XRecyclerView

    /**
     * Holds the last page asked for; onRefresh resets it, onLoadMore pre-increments it, and a
     * failed load-more lowers it again.
     */
    private var currentPage = 1

    /**
     * AUDIO_REQUEST_CODE (1002) is the request code for both launches of the recorder screen, so
     * that screen's result can be matched to this fragment.
     */
    companion object {
        private val TAG = "SZReportChannelFragment"
        /**
         * 请求码
         */
        val AUDIO_REQUEST_CODE = 1002
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the fragment's view is recreated, the cached view is returned as is, and no second
        // refresh is started.
        if (mContentView == null) {
            initView(inflater, container)
        }
        return mContentView
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        mContentView = inflater.inflate(R.layout.fragment_szreport_channel, container, false)
        // mListView is lateinit, so it has to be set here before the request callbacks touch it.
        mListView = mContentView!!.findViewById(R.id.content_listView)
        //创建一个线性布局管理器
        val layoutManager = LinearLayoutManager(context)
        //设置垂直方向
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        //设置是否允许下拉刷新
        mListView.setPullRefreshEnabled(true)
        //设置是否允许加载更多
        mListView.setLoadingMoreEnabled(true)
        //设置布局管理器
        mListView.layoutManager = layoutManager
        //设置头部动画效果
        mListView.setRefreshProgressStyle(22)// 设置下拉刷新Progress的样式
        //设置加载更多的动画效果
        mListView.setLoadingMoreProgressStyle(25)// 设置上拉加载更多Progress的样式
        //设置刷新和加载监听
        mListView.setLoadingListener(this)
        //创建适配器
        mAdapter = SZReportChannelAdapter(context)
        //设置item点击事件
        mAdapter!!.setOnItemClickListener(this)
        //给RecyclerView设置适配器
        mListView.adapter = mAdapter
        //一进来就刷新数据
        mListView.refresh()
    }

    /**
     * 请求报告列表
     * @param currentPage
     */
    fun requestReportChannelService(currentPage: Int) {
        val commonRequest = SZCommonRequest()
        commonRequest.currentPage = currentPage
        // Fifteen rows per page; the server's PAGER_D decides whether more pages follow.
        commonRequest.pageSize = 15

        val rootBean = SZCommonBean()
        // No loading view is asked for; progress shows through the list's own refresh and
        // load-more indicators, which the callbacks end.
        rootBean.ifNeedLoadingView = false
        rootBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.reportChannel, activity, rootBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZReportChannelResponse

                // The event goes out before the page data is checked, so listeners get the total
                // and the monthly read count even when the reply has no rows.
                EventBus.getDefault().post(SZChannelEvent(0, response.totalNum, response.MONTH_READ_COUNT_D))

                if (response.PAGER_D != null && response.REPORT_D != null) {
                    // Old rows are cleared whenever the server answers page 1, even with no data.
                    // That response also ends the pull-down indicator before the new rows are
                    // appended.
                    if (response.PAGER_D.currentPage == 1) {
                        if (mAdapter!!.dataArray != null && !mAdapter!!.dataArray.isEmpty()) {
                            mAdapter!!.dataArray.clear()
                        }
                        mListView.refreshComplete()
                    }
                    //设置是否还有更多
                    mAdapter!!.dataArray.addAll(response.REPORT_D)
                    // Example: on page 2 of 3 with 40 rows in total, only the load-more indicator
                    // ends. On page 3 of 3, or whenever totalData is 0, the list is marked as
                    // having no more pages.
                    if (response.PAGER_D.currentPage < response.PAGER_D.totalPage && response.PAGER_D.totalData != 0) {
                        mListView.loadMoreComplete()
                    } else {
                        mListView.refreshComplete()
                        mListView.setNoMore(true)
                    }
                    //更新RecyclerView
                    mAdapter!!.notifyDataSetChanged()
                } else {
                    // A reply with no pager or no rows ends the refresh and turns off load-more,
                    // and it leaves the existing rows in place.
                    mListView.refreshComplete()
                    mListView.setNoMore(true)
                }
            }

            /**
             * Inside this callback, currentPage is the requested page parameter, which shadows the
             * field; the field is reached through the fragment label.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView.refreshComplete() else { --this@SZReportChannelFragment.currentPage; mListView.loadMoreComplete() }
            }
        }.start()

    }

    /**
     * 请求查看报告
     */
    fun requestQueryReportService(item: SZReportChannelResponse.ReportItem) {
        val commonRequest = SZCommonRequest()
        // The report file is looked up by the item's service order code.
        commonRequest.orderCode = item.serviceOrderCode

        val rootBean = SZCommonBean()
        rootBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.queryReport, activity, rootBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // An answer that arrives after the doctor has left opens nothing.
                if (activity == null) return
                val response = result as SZQueryReportResponse

                // An alert appears instead of the recorder when the reply has no file block, or
                // when its reportCode is null or empty.
                if (response.REPORT_FILE_BO == null || response.REPORT_FILE_BO.reportCode == null || response.REPORT_FILE_BO.reportCode.isEmpty()) {
                    SZAlertWidget(this@SZReportChannelFragment.context).builder()
                        .setTitle("抱歉")
                        .setMessage("报告不存在，请联系服务人员～")
                        .setNegativeButton("知道了", null).show()
                } else {
                    val intent = Intent()
                    intent.putExtra("reportAssessClass", item.reportAssessClass)
                    intent.putExtra("reportAssessWarning", item.reportAssessWarning)
                    // Statuses 2 and 3 count as finished uploads and are passed as the string "1";
                    // every other status is passed as "0".
                    intent.putExtra("isUploadFinished", if (item.status == 2 || item.status == 3) "1" else "0")
                    // Example: name "张三", gender "男", age 30 gives "张三（男/30岁）". With a null gender
                    // it gives "张三（30岁）".
                    intent.putExtra("examineeName", item.examineeName + "（" + (if (item.gender != null) item.gender + "/" else "") + item.age + "岁）")
                    intent.putExtra("isExamConsult", item.isExamConsult)
                    intent.putExtra("examOrderCode", item.examOrderCode)
                    intent.putExtra("serviceOrderCode", item.serviceOrderCode)
                    // A missing voice path is passed as an empty string, and a missing or empty
                    // duration as "0".
                    intent.putExtra("amrAudioURL", if (item.voiceOriginFilePath != null) item.voiceOriginFilePath else "")
                    intent.putExtra(
                        "audioDuration",
                        if (item.audioDuration == null || item.audioDuration.isEmpty()) "0" else item.audioDuration
                    )
                    intent.putExtra("doctorCode", item.doctorCode)
                    intent.putExtra("reportShowType", item.reportShowType)
                    intent.putExtra("sourceResponse", item.sourceResponse)

                    // reportURL is set only for items with structured data. Show type 0 gets the
                    // v2 detail page, and any other type gets the level-2 page with the doctor
                    // flag.
                    if (null != item.sourceResponse && item.sourceResponse!!.hasStructure) {
                        if (item.reportShowType == 0) {
                            intent.putExtra(
                                "reportURL",
                                "https://reports.example/app/report_v2/detail?orderCode=" + item.examOrderCode
                            )
                        } else {
                            intent.putExtra(
                                "reportURL",
                                "https://reports.example/app/report/level2?isDoctor=1&orderCode=" + item.examOrderCode
                            )
                        }
                    }
                    // The !! cannot fail here, because the check above already ruled out a null
                    // REPORT_FILE_BO.
                    intent.putExtra("reportCode", response.REPORT_FILE_BO!!.reportCode)
                    intent.putExtra("reportSignature", response.REPORT_ACCESS_SIGN)
                    intent.putExtra("reportPages", response.REPORT_FILE_BO!!.reportPages)
                    intent.putExtra("exposeBrand", item.exposeBrand!!)
                    intent.setClass(this@SZReportChannelFragment.activity, SZReportRecorderActivity::class.java)
                    // The recorder screen's result comes back under AUDIO_REQUEST_CODE.
                    SZLaunchUtil.launchActivityForResult(this@SZReportChannelFragment.activity, intent, AUDIO_REQUEST_CODE)
                }

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    /**
     * Called both by a user pull-down and by the refresh() in initView, so the first page always
     * loads as page 1.
     */
    override fun onRefresh() {
        currentPage = 1
        requestReportChannelService(currentPage)
    }

    /**
     * Pre-increment: after page 2 has loaded, this asks for page 3. If that request fails, the
     * counter goes back to 2.
     */
    override fun onLoadMore() {
        requestReportChannelService(++currentPage)
    }

    /**
     * A PDF report goes through requestQueryReportService, a structure-only report opens the
     * recorder directly, and a null sourceResponse or a report with neither form shows an alert.
     */
    override fun onItemClick(view: View, item: SZReportChannelResponse.ReportItem) {
        if (item.sourceResponse != null && item.sourceResponse!!.hasPdf) {
            requestQueryReportService(item)
        } else if ((item.sourceResponse != null && !item.sourceResponse!!.hasPdf) && item.sourceResponse!!.hasStructure) {
            val intent = Intent()
            intent.putExtra("reportAssessClass", item.reportAssessClass)
            intent.putExtra("reportAssessWarning", item.reportAssessWarning)
            intent.putExtra("isUploadFinished", if (item.status == 2 || item.status == 3) "1" else "0")
            // Unlike the PDF path, the name is passed bare, without gender and age, and a missing
            // duration becomes an empty string rather than "0".
            intent.putExtra("examineeName", item.examineeName)
            intent.putExtra("examOrderCode", item.examOrderCode)
            intent.putExtra("serviceOrderCode", item.serviceOrderCode)
            intent.putExtra("amrAudioURL", if (item.voiceOriginFilePath != null) item.voiceOriginFilePath else "")
            intent.putExtra("audioDuration", if (item.audioDuration != null) item.audioDuration else "")
            intent.putExtra("doctorCode", item.doctorCode)
            intent.putExtra("reportShowType", item.reportShowType)
            intent.putExtra("sourceResponse", item.sourceResponse)
            // The same show-type rule as in the PDF path chooses between the v2 detail page and
            // the level-2 doctor page.
            if (item.reportShowType == 0) {
                intent.putExtra(
                    "reportURL",
                    "https://reports.example/app/report_v2/detail?orderCode=" + item.examOrderCode
                )
            } else {
                intent.putExtra(
                    "reportURL",
                    "https://reports.example/app/report/level2?isDoctor=1&orderCode=" + item.examOrderCode
                )
            }
            intent.putExtra("exposeBrand", item.exposeBrand!!)
            intent.setClass(activity, SZReportRecorderActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity, intent, AUDIO_REQUEST_CODE)
        } else {
            // This branch is reached when sourceResponse is null or when the report has neither a
            // PDF nor structured data.
            SZAlertWidget(context).builder()
                .setTitle("抱歉")
                .setMessage("报告不存在，请联系服务人员～")
                .setNegativeButton("知道了", null).show()
        }
    }
}
