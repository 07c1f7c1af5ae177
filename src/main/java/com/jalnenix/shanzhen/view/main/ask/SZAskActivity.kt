/*
 * Shows the signed-in user's ask orders as a paged list, fetched from the askList service 15 rows
 * at a time into the SZAskAdapter rows. onCreate builds the list, and load-more is switched on
 * only when a session exists. onResume restarts at page 1 (or clears the rows with no session),
 * and onLoadMore asks for the next page. The network callbacks merge each result into the adapter
 * and drive the list's loading state. currentPage and the adapter's dataArray are shared by these
 * callbacks. Tapping a row opens its detail, and the toolbar button starts a new ask whose result
 * is routed to that detail screen.
 */
package com.jalnenix.shanzhen.view.main.ask

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.core.push.LocalBroadcastManager
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.SZMainActivity
import com.jalnenix.shanzhen.view.main.ask.adapter.SZAskAdapter

import ezy.ui.view.BadgeButton

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class SZAskActivity : SZBaseActivity(), XRecyclerView.LoadingListener, SZAskAdapter.OnRecyclerViewItemClickListener, SZAskAdapter.SZAskAdapterCallback {

    private var toolbarTitleView: TextView? = null
    var rightBarBtn: BadgeButton? = null
    private var mMessageReceiver: SZMainActivity.MessageReceiver? = null
    /**
     * One-based page last requested: onResume resets it, onLoadMore raises it, and a failed later
     * page lowers it again.
     */
    private var currentPage: Int = 1

    var mListView: XRecyclerView? = null
    var mAdapter: SZAskAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szask)

        this.mListView = findViewById(R.id.content_listView) as XRecyclerView

        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        this.mListView!!.layoutManager = mLayoutManager
        // Pull-to-refresh stays off, and onRefresh does nothing; the first page is loaded by
        // onResume, which runs after onCreate.
        this.mListView!!.setPullRefreshEnabled(false)
        val manager = SZDataManagerUtil.getInstance()
        val session = manager!!.session

        // Without a session no loading listener is set, so onLoadMore never fires; a null session
        // throws here.
        if (session!!.isNotEmpty()) {
            this.mListView!!.setLoadingMoreEnabled(true)
            this.mListView!!.setRefreshProgressStyle(22)
            this.mListView!!.setLoadingMoreProgressStyle(25)
            this.mListView!!.setLoadingListener(this)
        }
        this.mAdapter = SZAskAdapter(this, this)
        this.mAdapter!!.setOnItemClickListener(this)
        this.mListView!!.adapter = this.mAdapter
        this.mListView!!.refresh()
        this.registerMessageReceiver()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {

        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()

        val inflater = layoutInflater

        inflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView!!.text = "问诊"

        rightBarBtn = toolbar.findViewById(R.id.right_bar) as BadgeButton
        // Hidden until a non-empty page arrives, when onSucceeded shows it as the new-ask button.
        rightBarBtn!!.visibility = View.INVISIBLE

        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onResume() {

        super.onResume()

        val manager = SZDataManagerUtil.getInstance()
        val session = manager!!.session

        // Runs on every return to this screen, including back from a detail, so the list is
        // reloaded from page 1 each time.
        if (session!!.isEmpty()) {
            this.mAdapter!!.dataArray!!.clear()
            this.mAdapter!!.notifyDataSetChanged()
        } else {
            this.currentPage = 1
            requestAskListService(this.currentPage)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because mMessageReceiver is only set once registerMessageReceiver has run.
        if (null != mMessageReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver!!)
        }
        EventBus.getDefault().unregister(this)
    }

    fun registerMessageReceiver() {
        mMessageReceiver = SZMainActivity.MessageReceiver()
        val filter = IntentFilter()
        // The receiver registered here is SZMainActivity's MessageReceiver, not the nested class
        // below.
        filter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
        filter.addAction(SZMainActivity.MESSAGE_RECEIVED_ACTION)
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver!!, filter)
    }

    override fun onItemClick(view: View, item: SZAskOrderResponse.AskOrderItem) {

        val intent = Intent()
        intent.putExtra("orderCode", item.orderCode)
        intent.setClass(this, SZAskDetailActivity::class.java)
        // onActivityResult acts only on ASK_REQUEST_CODE, so this result is ignored; onResume
        // reloads the list on return.
        SZLaunchUtil.launchActivityForResult(this, intent, DETAIL_REQUEST_CODE)
    }

    override fun onRefresh() {}

    override fun onLoadMore() {
        // The page is raised before the request. If page 2 fails, onFailed lowers it back to 1, so
        // the next load-more asks for 2 again.
        ++this.currentPage
        requestAskListService(this.currentPage)
    }

    override fun gotoAskPage() {
        SZLaunchUtil.launchActivityForResult(this, SZAskContentActivity::class.java, ASK_REQUEST_CODE)
    }

    class MessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION == intent.action) {
                    intent.getStringExtra(KEY_MESSAGE)
                    val extras = intent.getStringExtra(KEY_EXTRAS)
                    val json = JSONObject(extras)
                    json.getString("pageId")
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * The parameter shadows the field, and the callbacks below test this captured value, not the
     * field, which may change before they run.
     */
    fun requestAskListService(currentPage: Int) {

        val request = SZCommonRequest()
        request.currentPage = currentPage
        // With 15 rows per page, page 3 starts at the 31st order.
        request.pageSize = 15

        val paramBean = SZCommonBean()
        // Loads silently; the list's own refresh and load-more footers show progress instead.
        paramBean.ifNeedLoadingView = false
        paramBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.askList, this, paramBean) {

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failed page is asked for again by the next load-more.
                if (currentPage == 1) this@SZAskActivity.mListView!!.refreshComplete()
                else { --this@SZAskActivity.currentPage; this@SZAskActivity.mListView!!.loadMoreComplete() }
            }

            override fun onSucceeded(bean: SZRootBean, result: SZObject) {

                // Assumes the askList service always yields an SZAskOrderResponse; any other type
                // throws ClassCastException.
                val data = result as SZAskOrderResponse
                // A null or empty list turns load-more off. On page 1 it clears every row; a later
                // page keeps the rows shown.
                if (data.orderList == null || data.orderList!!.size == 0) {

                    if (currentPage == 1) this@SZAskActivity.mAdapter!!.dataArray!!.clear()
                    this@SZAskActivity.mListView!!.setLoadingMoreEnabled(false)
                    this@SZAskActivity.mListView!!.loadMoreComplete()
                    this@SZAskActivity.mAdapter!!.notifyDataSetChanged()
                    return
                }

                // Once shown, the button is not hidden again by this class, even if a later page
                // comes back empty.
                this@SZAskActivity.rightBarBtn!!.visibility = View.VISIBLE
                this@SZAskActivity.rightBarBtn!!.text = "发起问诊"
                this@SZAskActivity.rightBarBtn!!.setOnClickListener { gotoAskPage() }

                this@SZAskActivity.mListView!!.setLoadingMoreEnabled(true)
                // Uses the server's pager page, not the requested one. When it is 1, the rows are
                // cleared before addAll, so an onResume reload replaces the list instead of
                // appending to it.
                val page = data.pager!!.currentPage
                if (page != null && page == 1) {
                    this@SZAskActivity.mListView!!.refreshComplete()
                    this@SZAskActivity.mAdapter!!.dataArray!!.clear()
                }

                // For example, currentPage 3 with totalPage 3 ends paging with setNoMore. Page 2
                // of 3 only closes the load-more footer, so another load-more can follow.
                if (data.pager!!.currentPage == data.pager!!.totalPage) {
                    this@SZAskActivity.mListView!!.refreshComplete()
                    this@SZAskActivity.mListView!!.setNoMore(true)
                } else {
                    this@SZAskActivity.mListView!!.loadMoreComplete()
                }

                // Rows are appended in server order after any earlier pages.
                this@SZAskActivity.mAdapter!!.dataArray!!.addAll(data.orderList!!)
                this@SZAskActivity.mAdapter!!.notifyDataSetChanged()
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After a new ask succeeds, its returned orderCode opens the detail screen directly; a
        // null result intent throws here.
        if (requestCode == ASK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val orderCode = data!!.getStringExtra("orderCode")
            SZLaunchUtil.launchActivity(this, SZAskDetailActivity::class.java, "orderCode", orderCode)
        }
    }

    companion object {
        val MESSAGE_RECEIVED_ACTION = "com.jalnenix.shanzhen.MESSAGE_RECEIVED_ACTION"
        val KEY_TITLE = "title"
        val KEY_MESSAGE = "message"
        val KEY_EXTRAS = "extras"
        /**
         * These request codes tell the two result-returning launches apart in onActivityResult.
         */
        val DETAIL_REQUEST_CODE = 1001
        val ASK_REQUEST_CODE = 2001
    }
}
