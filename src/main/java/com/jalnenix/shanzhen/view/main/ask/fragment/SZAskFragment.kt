/*
 * Shows the user's ask orders in an XRecyclerView, fetched ten at a time from the askList service
 * through SZNetwork. The content view is built once and reused. Each onResume restarts from page 1
 * when a session exists, and empties the list when it does not. Scrolling to the end calls
 * onLoadMore, which moves currentPage forward and asks for the next page. The success callback
 * replaces the rows on page 1 and appends them on later pages. Tapping a row opens the detail
 * screen, and the adapter's callback opens the ask screen; both are started for a result under
 * distinct request codes.
 */
package com.jalnenix.shanzhen.view.main.ask.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.ask.SZAskContentActivity
import com.jalnenix.shanzhen.view.main.ask.SZAskDetailActivity
import com.jalnenix.shanzhen.view.main.ask.adapter.SZAskAdapter

class SZAskFragment : Fragment(), XRecyclerView.LoadingListener, SZAskAdapter.OnRecyclerViewItemClickListener, SZAskAdapter.SZAskAdapterCallback {

    companion object {
        /**
         * Request codes passed to launchActivityForResult; their different values let the returned
         * results be told apart.
         */
        val DETAIL_REQUEST_CODE = 1001
        val ASK_REQUEST_CODE = 2001
    }

    private var mAdapter: SZAskAdapter? = null
    private var mListView: XRecyclerView? = null

    private var mContentView: View? = null
    /**
     * One-based number of the page last asked for. onLoadMore raises it, and a failed later page
     * lowers it again.
     */
    private var currentPage: Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only on the first call. Later calls return the same view, so the
        // adapter and its rows outlive view recreation.
        if (mContentView == null) {
            initView(inflater, container)
        }
        return mContentView
    }

    override fun onResume() {
        super.onResume()

        val session = SZDataManagerUtil.getInstance().getSession()
        // With a non-empty session, the list reloads from page 1 on every resume. The else branch
        // relies on initView having created mAdapter, which onCreateView has done before any
        // resume.
        if (session.length != 0) {

            currentPage = 1
            requestAskListService(currentPage)

        } else {

            mAdapter!!.dataArray.clear()
            mAdapter!!.notifyDataSetChanged()
        }
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        mContentView = inflater.inflate(R.layout.fragment_szask, container, false)

        mListView = mContentView!!.findViewById<View>(R.id.content_listView) as XRecyclerView

        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        mListView!!.layoutManager = manager

        // Pull-to-refresh is off, so onRefresh stays empty and only load-more moves through pages.
        mListView!!.setPullRefreshEnabled(false)

        val session = SZDataManagerUtil.getInstance().getSession()
        // Load-more and the listener are set up only if a session exists when the view is first
        // built. Because the view is built once, a fragment created without a session never
        // receives onLoadMore.
        if (session.length != 0) {
            mListView!!.setLoadingMoreEnabled(true)
            mListView!!.setRefreshProgressStyle(22)
            mListView!!.setLoadingMoreProgressStyle(25)
            mListView!!.setLoadingListener(this)
        }

        mAdapter = SZAskAdapter(context, this)
        mAdapter!!.setOnItemClickListener(this)
        mListView!!.adapter = mAdapter!!

        mListView!!.refresh()
    }

    override fun onItemClick(view: View, item: SZAskOrderResponse.AskOrderItem) {
        val intent = Intent()
        intent.putExtra("orderCode", item.orderCode)
        intent.setClass(activity, SZAskDetailActivity::class.java)
        SZLaunchUtil.launchActivityForResult(activity,intent, DETAIL_REQUEST_CODE)

    }

    override fun onRefresh() {

    }

    /**
     * For example, with page 1 shown, this asks for page 2; if that request fails, currentPage
     * goes back to 1.
     */
    override fun onLoadMore() {
        currentPage += 1
        requestAskListService(currentPage)
    }

    override fun gotoAskPage() {
        SZLaunchUtil.launchActivityForResult(activity,SZAskContentActivity::class.java, ASK_REQUEST_CODE)
    }

    /**
     * The parameter shadows the field. In onSucceeded, currentPage is the page that was requested,
     * while onFailed changes the field through this@SZAskFragment.
     */
    fun requestAskListService(currentPage: Int) {

        val commonRequest = SZCommonRequest()
        commonRequest.currentPage = currentPage
        commonRequest.pageSize = 10

        val commonBean = SZCommonBean()
        commonBean.ifNeedLoadingView = false
        commonBean.commonRequest = commonRequest

        object: SZNetwork(SZCommonServiceEnum.askList, this.activity, commonBean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

                val orderResponse = result as SZAskOrderResponse

                val len = orderResponse.orderList.size
                // An empty page turns load-more off. On page 1 it clears the rows; a later page
                // keeps them.
                if (len == 0) {
                    if (currentPage == 1) mAdapter!!.dataArray.clear()
                    mListView!!.setLoadingMoreEnabled(false)
                    mListView!!.loadMoreComplete()
                }
                else {
                    mListView!!.setLoadingMoreEnabled(true)
                    // If the server reports, for example, page 3 of 3, further loading is shut off
                    // with setNoMore.
                    if (orderResponse.pager.currentPage == orderResponse.pager.totalPage) {
                        mListView!!.refreshComplete()
                        mListView!!.setNoMore(true)
                    }
                    else {
                        mListView!!.loadMoreComplete()
                    }

                    // The rows are cleared based on the page number the server returned, not the
                    // one requested. A page 1 reply, such as the reload in onResume, therefore
                    // replaces the old rows instead of adding to them.
                    val page = orderResponse.pager.currentPage
                    if (page == 1) {
                        mListView!!.refreshComplete()
                        mAdapter!!.dataArray.clear()

                    }

                    mAdapter!!.dataArray.addAll(orderResponse.orderList)
                }

                // Runs on every success, including an empty page, so a cleared list is redrawn as
                // well.
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView!!.refreshComplete() else { --this@SZAskFragment.currentPage; mListView!!.loadMoreComplete() }
            }
        }.start()
    }
}
