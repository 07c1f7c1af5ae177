/*
 * Shows the user's ask orders as a paged list, loading pages from the askOrders service on
 * pull-to-refresh and load-more. The view is inflated once and kept, so re-creating the fragment's
 * view returns the same list and rows. The refresh started in initView calls onRefresh, which sets
 * currentPage to 1. onLoadMore raises currentPage, and requestAskOrderService fetches that page.
 * The response callback replaces or extends the adapter's dataArray and tells the list whether
 * more pages remain. Tapping a row opens the detail screen for that order's code.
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
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.order.SZAskOrderDetailActivity
import com.jalnenix.shanzhen.view.main.account.order.adapter.SZAskOrderAdapter

class SZAskOrderFragment : Fragment() ,XRecyclerView.LoadingListener, SZAskOrderAdapter.OnRecyclerViewItemClickListener {

    /**
     * Kept once inflated, so later onCreateView calls reuse this view instead of building a new
     * list.
     */
    private var mContentView:View? = null;

    private var mListView: XRecyclerView? = null;

    private var mAdapter: SZAskOrderAdapter? = null;

    /**
     * Last page asked for: onRefresh resets it to 1, onLoadMore raises it by one, and onFailed
     * steps it back after a later page fails.
     */
    private var currentPage : Int = 1;

    companion object{
        /**
         * Request code passed when the order detail screen is launched, so its result can be told
         * apart from others.
         */
        val DETAIL_REQUEST_CODE : Int = 1001;
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mContentView == null){
            initView(inflater,container);
        }
        return mContentView
    }


    private fun initView( inflater: LayoutInflater, container: ViewGroup?) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val contentView = inflater.inflate(R.layout.fragment_szask_order, container, false);
        mContentView = contentView;

        mListView = contentView.findViewById(R.id.content_listView) as XRecyclerView;

        val layoutManager  = LinearLayoutManager(context);
        layoutManager.orientation = LinearLayoutManager.VERTICAL;

        // Both gestures report back to this fragment through the listener set below.
        mListView!!.setPullRefreshEnabled(true);
        mListView!!.setLoadingMoreEnabled(true);

        mListView!!.setLayoutManager(layoutManager);
        mListView!!.setRefreshProgressStyle(22);
        mListView!!.setLoadingMoreProgressStyle(7);
        mListView!!.setLoadingListener(this);

        mAdapter = SZAskOrderAdapter(context);
        mAdapter!!.setOnItemClickListener(this);

        mListView!!.adapter = mAdapter!!;
        // Must come after setLoadingListener: refresh() calls onRefresh, which loads page 1 to
        // fill the empty list.
        mListView!!.refresh();

    }



    /**
     * Fetches one page without a loading view. The callbacks capture page, so each response is
     * matched to the page it asked for.
     */
    fun requestAskOrderService( page: Int){

        var commonRequest = SZCommonRequest();
        commonRequest.currentPage = page ;

        var bean = SZCommonBean();
        bean.ifNeedLoadingView = false;
        bean.commonRequest = commonRequest ;

        object : SZNetwork(SZCommonServiceEnum.askOrders, activity, bean) {

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

                val response = result as SZAskOrderResponse


                // A missing or empty list stops load-more. On page 1 it clears the rows shown;
                // a later page keeps them.
                if (response.orderList == null || response.orderList.size == 0){

                    if (page == 1) mAdapter!!.dataArray.clear();
                    mListView!!.refreshComplete();
                    mListView!!.setNoMore(true);
                    mAdapter!!.notifyDataSetChanged();
                    return;
                }

                // Any non-empty page turns load-more back on.
                mListView!!.setLoadingMoreEnabled(true);

                // The first page replaces whatever the list showed before
                if (response.pager.currentPage == 1){
                    mAdapter!!.dataArray.clear();
                    mListView!!.refreshComplete();
                }

                // For example, page 3 of 3 marks the list as having no more, while page 2 of 3
                // only ends the load-more spinner so that the next scroll asks for page 3.
                if(response.pager.currentPage == response.pager.totalPage){
                    mListView!!.refreshComplete();
                    mListView!!.setNoMore(true);
                }else{
                    mListView!!.loadMoreComplete();
                }

                // Rows are added after the page-1 clear, so a refresh shows only its own rows
                // while later pages extend the list.
                mAdapter!!.dataArray.addAll(response.orderList)

                mAdapter!!.notifyDataSetChanged();
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) mListView!!.refreshComplete() else { --currentPage; mListView!!.loadMoreComplete() }
            }
        }.start();

    }

    override fun onRefresh() {
        currentPage = 1 ;
        requestAskOrderService(currentPage)
    }

    override fun onLoadMore() {
        // Raised before the request so the fetch asks for the next page; onFailed undoes this if
        // the request fails.
        currentPage ++;
        requestAskOrderService(currentPage)
    }

    override fun onItemClick(view: View, item: SZAskOrderResponse.AskOrderItem) {

        val intent =  Intent();
        // The detail screen reads the order under the "orderCode" extra.
        intent.putExtra("orderCode", item.orderCode)
        intent.setClass(activity, SZAskOrderDetailActivity::class.java);

        // Started through the host activity with DETAIL_REQUEST_CODE rather than from the
        // fragment.
        SZLaunchUtil.launchActivityForResult(activity, intent, DETAIL_REQUEST_CODE);

    }



}
