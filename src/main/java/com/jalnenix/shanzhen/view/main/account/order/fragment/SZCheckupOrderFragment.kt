/*
 * Lists the user's checkup orders in pages from the checkupOrders service and opens web pages for
 * them in SZHybridActivity. As with the ask order list, the view is inflated once, and its first
 * refresh() calls onRefresh, which sets currentPage to 1. onLoadMore raises currentPage, and
 * requestCheckupOrderService fetches that page. Each response's LIST rows go into the adapter's
 * dataArray, and PAGE.existNextPage decides whether load-more stays open. The adapter calls
 * gotoOrderPage when an order's action button is used, and onItemClick when a row is tapped. Every
 * page opened from here is launched with HYBRID_REQUEST_CODE.
 */
package com.jalnenix.shanzhen.view.main.account.order.fragment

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
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZCheckupOrderResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.main.account.order.adapter.SZCheckupOrderAdapter

/**
 * Serves the adapter in two roles: as the button callback it is built with, and as its row click
 * listener.
 */
class SZCheckupOrderFragment : Fragment(), XRecyclerView.LoadingListener, SZCheckupOrderAdapter.OnRecyclerViewItemClickListener ,
        SZCheckupOrderAdapter.SZAdapterCallback{

    private var mContentView: View? = null

    private var mListView: XRecyclerView? = null

    private var mAdapter: SZCheckupOrderAdapter? = null

    /**
     * Last page asked for: onRefresh resets it to 1, onLoadMore raises it by one, and onFailed
     * steps it back after a later page fails.
     */
    private var currentPage: Int = 1

    companion object {
        /**
         * Request code shared by every hybrid page this fragment opens, for all of its button and
         * row actions.
         */
        val HYBRID_REQUEST_CODE:Int = 1002
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the first call inflates; after that the cached view and its rows are returned.
        if (mContentView == null) {
            initView(inflater, container)
        }
        return mContentView
    }


    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val contentView: View = inflater.inflate(R.layout.fragment_szcheckup_order, container, false)
        mContentView = contentView

        mListView = contentView.findViewById(R.id.content_listView) as XRecyclerView

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        mListView!!.setPullRefreshEnabled(true)
        mListView!!.setLoadingMoreEnabled(true)

        mListView!!.setLayoutManager(layoutManager)
        mListView!!.setRefreshProgressStyle(22)
        mListView!!.setLoadingMoreProgressStyle(25)
        mListView!!.setLoadingListener(this)

        // The fragment is passed here as the button callback and, on the next line, as the row
        // click listener.
        mAdapter = SZCheckupOrderAdapter(context,this)
        mAdapter!!.setOnItemClickListener(this)

        mListView!!.adapter = mAdapter!!
        // Must come after setLoadingListener: refresh() calls onRefresh, which loads page 1.
        mListView!!.refresh()


    }


    /**
     * Fetches one page without a loading view. The callbacks capture page, so clearing is decided
     * by the page that was asked for.
     */
    fun requestCheckupOrderService(page:Int){

        var commonRequest = SZCommonRequest()
        commonRequest.currentPage = page

        var bean = SZCommonBean()
        bean.ifNeedLoadingView = false
        bean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.checkupOrders, activity, bean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

                val response = result as SZCheckupOrderResponse

                // A missing or empty list ends both spinners and marks the list as having no more.
                // The rows already shown stay as they are, even on page 1.
                if (response.LIST == null || response.LIST.size == 0){
                    mListView!!.refreshComplete()
                    mListView!!.setNoMore(true)
                    return
                }

                // The first page replaces whatever the list showed before
                if (page == 1 && response.LIST.size != 0){
                    mAdapter!!.dataArray.clear()
                    mListView!!.refreshComplete()
                }

                // Added after the page-1 clear, so a refresh shows only its own rows while later
                // pages extend the list.
                mAdapter!!.dataArray.addAll(response.LIST)

                // existNextPage 0 means the server has no further page. Any other value only ends
                // the load-more spinner, so a later scroll asks for page + 1.
                if (response.PAGE.existNextPage == 0){
                    mListView!!.refreshComplete()
                    mListView!!.setNoMore(true)
                }else{
                    mListView!!.loadMoreComplete()
                }

                mAdapter!!.notifyDataSetChanged()

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView!!.refreshComplete() else { --currentPage; mListView!!.loadMoreComplete() }
            }
        }.start()
    }

    override fun onRefresh() {
        currentPage = 1
        requestCheckupOrderService(currentPage)
    }

    override fun onLoadMore() {
        // Raised before the request so the fetch asks for the next page; onFailed steps it back if
        // the request fails.
        currentPage++
        requestCheckupOrderService(currentPage)
    }

    /**
     * Checks the button flags in a fixed order and opens the page for the first one equal to 1.
     * For example, an order with both payButton and reserveButton at 1 opens the pay page. If no
     * flag is 1, nothing is launched.
     */
    override fun gotoOrderPage(item: SZCheckupOrderResponse.CheckupOrderItem) {

        // A cancelled order opens the same detail page as a row tap, before any other flag is
        // checked.
        if (item.BUTTON_D.alreadyCancelledButton == 1) {
            val intent = Intent()

            intent.putExtra("h5URL", "https://app.checkup.example/app/user/detail?orderCode=" + item.ORDER_D.orderCode)
            intent.setClass(activity, SZHybridActivity::class.java)

            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        } else if (item.BUTTON_D.payButton == 1) {
            val intent = Intent()

            intent.putExtra("h5URL", "https://app.checkup.example/app/pay/pay?orderCode=" + item.ORDER_D.orderCode)
            intent.setClass(activity, SZHybridActivity::class.java)

            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        } else if (item.BUTTON_D.reserveButton == 1) {
            val intent = Intent()

            intent.putExtra("h5URL", "https://app.checkup.example/app/order/appointment?orderCode=" + item.ORDER_D.orderCode)
            intent.setClass(activity, SZHybridActivity::class.java)

            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        } else if (item.BUTTON_D.readExamQuestionForListButton == 1) {
            val intent = Intent()

            // Unlike the other branches, this page is opened without the order code.
            intent.putExtra("h5URL", "https://app.checkup.example/app/user/problem_center/q9")
            intent.setClass(activity, SZHybridActivity::class.java)

            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        } else if (item.BUTTON_D.readExamReportButton == 1) {
            val intent = Intent()

            intent.putExtra("h5URL", "https://app.checkup.example/app/report/index?orderCode=" + item.ORDER_D.orderCode)
            intent.setClass(activity, SZHybridActivity::class.java)

            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        } else if (item.BUTTON_D.readOldExamReportButton == 1) {
            val intent = Intent()

            intent.putExtra("h5URL", "https://app.checkup.example/app/report/level1?orderCode=" + item.ORDER_D.orderCode)
            intent.setClass(activity, SZHybridActivity::class.java)

            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        }
    }

    /**
     * A row tap always opens the order's detail page, whatever its button flags are.
     */
    override fun onItemClick(view: View, item: SZCheckupOrderResponse.CheckupOrderItem) {

        val intent = Intent()

        intent.putExtra("h5URL", "https://app.checkup.example/app/user/detail?orderCode=" + item.ORDER_D.orderCode)
        intent.setClass(activity, SZHybridActivity::class.java)

        SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
    }


}
