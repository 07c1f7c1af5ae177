/*
 * Shows the doctor's question-and-answer channel as a paged list with pull-to-refresh and
 * load-more. XRecyclerView callbacks move the currentPage field and call
 * requestWenDaChannelService, whose network callback fills the shared adapter array, ends the
 * refresh or load-more spinner and posts channel counts on EventBus. Tapping a row opens a detail
 * screen chosen from the item's question type, report code and status, always started for a result
 * with WENDA_REQUEST_RESULT_CODE.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZWenDaChannelResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter.SZWenDaChannelAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.SZGoodsCustomActivity
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.SZWenDaActivity
import org.greenrobot.eventbus.EventBus

class SZWenDaChannelFragment : Fragment(), XRecyclerView.LoadingListener, SZWenDaChannelAdapter.OnRecyclerViewItemClickListener {

    /**
     * Root view kept after the first inflate, so when the fragment's view is created again the
     * same tree, list and adapter are returned instead of being rebuilt.
     */
    private var mContentView: View? = null

    private lateinit var mListView: XRecyclerView
    private lateinit var mAdapter: SZWenDaChannelAdapter
    /**
     * Page last asked for, starting at 1; onRefresh resets it, onLoadMore advances it, and a
     * failed load-more steps it back.
     */
    private var currentPage: Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mContentView == null) {
            initView(inflater, container)
        }

        return mContentView
    }

    /**
     * Must run before any request, because the network callbacks use mListView and mAdapter, which
     * are lateinit and throw if read before this sets them.
     */
    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        // 动态绘制View
        mContentView = inflater.inflate(R.layout.fragment_szwen_da_channel, container, false)

        // 初始化界面元素
        mListView = mContentView!!.findViewById(R.id.content_listView)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mListView.setPullRefreshEnabled(true)
        mListView.setLoadingMoreEnabled(true)
        mListView.layoutManager = linearLayoutManager
        mListView.setRefreshProgressStyle(22)
        mListView.setLoadingMoreProgressStyle(7)
        mListView.setLoadingListener(this)
        mAdapter = SZWenDaChannelAdapter(context)
        mAdapter.setOnItemClickListener(this)
        mListView.adapter = mAdapter
    }


    /**
     * 描述: 问答频道
     */
    fun requestWenDaChannelService(currentPage: Int) {

        // The parameter shadows the field of the same name; the callbacks below compare this page
        // number, while only the failure path writes the field, through the qualified this.
        val wenDaChannelRequest = SZCommonRequest()
        wenDaChannelRequest.currentPage = currentPage
        val szCommon = SZCommonBean()
        szCommon.ifNeedLoadingView = false
        szCommon.commonRequest = wenDaChannelRequest

        object : SZNetwork(SZCommonServiceEnum.wendaChannel, activity, szCommon) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")
                val channelResponse = result as SZWenDaChannelResponse

                // Counts are posted on every success, before the list is checked, so listeners get
                // totals even when the page carries no questions.
                EventBus.getDefault().post(SZChannelEvent(2, channelResponse.totalNum, channelResponse.alreadyAnswerNum))
                // A missing list means there is nothing more to show: on page 1 the old rows are
                // cleared so a refresh does not leave stale data, and on any page the list stops
                // offering load-more.
                if (channelResponse.questionList == null) {
                    if (currentPage == 1) {
                        mAdapter.dataArray.clear()
                        mAdapter.notifyDataSetChanged()
                    }
                    mListView.refreshComplete()
                    mListView.setNoMore(true)
                    return
                }

                // Page 1 replaces the rows; later pages append to what is already there.
                if (currentPage == 1) {
                    mListView.refreshComplete()
                    mAdapter.dataArray.clear()
                }

                mAdapter.dataArray.addAll(channelResponse.questionList)

                // 每页15条，未到最后一页时继续加载更多
                if (currentPage < (channelResponse.totalNum / 15 + 1) && channelResponse.totalNum != 0) {
                    mListView.loadMoreComplete()
                } else {
                    mListView.refreshComplete()
                    mListView.setNoMore(true)
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView.refreshComplete() else { --this@SZWenDaChannelFragment.currentPage; mListView.loadMoreComplete() }
            }
        }.start()
    }

    override fun onRefresh() {
        currentPage = 1
        requestWenDaChannelService(1)
    }

    /**
     * Advances the field before the request so the page number and the field agree; if the request
     * fails, the failure callback undoes the step.
     */
    override fun onLoadMore() {
        currentPage += 1
        requestWenDaChannelService(currentPage)
    }

    override fun onItemClick(view: View, item: SZWenDaChannelResponse.ChannelItem) {

        // NORMAL questions open the Q&A screen; a report preview URL built from reportOrderCode is
        // added only when that code is present and szStatus is neither "1" nor "3". Any other
        // question type opens the goods custom screen.
        if (item.questionType == "NORMAL") {
            if (item.reportOrderCode == null) {
                val intent = Intent()
                intent.putExtra("doctorCode", item.answerDoctorCode)
                intent.putExtra("orderCode", item.orderCode)
                intent.setClass(activity, SZWenDaActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, WENDA_REQUEST_RESULT_CODE)
            } else if (item.szStatus == "1" || item.szStatus == "3") {
                val intent = Intent()
                intent.putExtra("doctorCode", item.answerDoctorCode)
                intent.putExtra("orderCode", item.orderCode)
                intent.setClass(activity, SZWenDaActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, WENDA_REQUEST_RESULT_CODE)
            } else {
                val intent = Intent()
                intent.putExtra("doctorCode", item.answerDoctorCode)
                intent.putExtra("orderCode", item.orderCode)
                intent.putExtra("reportPreviewURL", "https://apiapp.example/app/report/index?orderCode=" + item.reportOrderCode)
                intent.setClass(activity, SZWenDaActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, WENDA_REQUEST_RESULT_CODE)
            }

        } else {
            val intent = Intent()
            intent.putExtra("orderCode", item.orderCode)
            intent.putExtra("doctorCode", item.answerDoctorCode)
            intent.setClass(activity, SZGoodsCustomActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity, intent, WENDA_REQUEST_RESULT_CODE)
        }
    }

    companion object {
        internal const val TAG = "SZWenDaChannelFragment"
        /**
         * Request code used for every launch from onItemClick.
         */
        val WENDA_REQUEST_RESULT_CODE = 1003
    }
}
