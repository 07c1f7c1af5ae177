/*
 * Shows the home tab: a list of checkup goods loaded from the network, with taps routed to other
 * screens. The view is inflated once and cached. Building it wires up the list and adapter, then
 * starts the goods request, and a successful response replaces the adapter's data. List clicks and
 * the adapter's callbacks open the hybrid web screen, the ask screen or the login screen, or pass
 * control to the host activity through the callback stored in onAttach. The report page needs a
 * session, and onActivityResult opens it once a login result arrives for REPORT_REQUEST_CODE.
 */
package com.jalnenix.shanzhen.view.main.home.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZCheckupGoodsResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity
import com.jalnenix.shanzhen.view.main.SZMainActivityCallback
import com.jalnenix.shanzhen.view.main.ask.SZAskContentActivity
import com.jalnenix.shanzhen.view.main.home.adapter.SZHomeAdapter

class SZHomeFragment: Fragment(), AdapterView.OnItemClickListener, SZHomeAdapter.SZAdapterCallback {
    private var mContentView: View? = null
    private var mListView: ListView? = null

    /**
     * Holds dataArray, which onItemClick reads by position and a successful goods request
     * overwrites.
     */
    var mAdapter: SZHomeAdapter? = null

    /**
     * Set in onAttach and used with !! in gotoCheckupPage, so that call throws if the fragment is
     * not attached.
     */
    private var mainActivityCallback: SZMainActivityCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // initView runs only the first time, so a recreated view reuses the cached one and does
        // not start the goods request again.
        if (mContentView == null) {
            initView(inflater, container)
        }
        return mContentView
    }

    private fun initView(inflater: LayoutInflater?, container: ViewGroup?) {
        mContentView = inflater!!.inflate(R.layout.fragment_szhome, container, false)
        mListView = mContentView!!.findViewById<View>(R.id.content_listView) as ListView
        mListView!!.onItemClickListener = this
        mAdapter = SZHomeAdapter(context, this)
        mListView!!.adapter = mAdapter
        // Called only after mAdapter is assigned, because onSucceeded dereferences mAdapter with
        // !!.
        requestCheckupGoodsService()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement SZMainActivityCallback, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mainActivityCallback = context as SZMainActivityCallback
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Position 0 never opens a detail page, and later rows are shifted down by one, so tapping
        // position 3 reads dataArray[2].
        if (position > 0) {
            val item = mAdapter!!.dataArray[position - 1]
            val intent = Intent()
            // The detail URL is built by joining the tapped item's activityCode and goodsCode into
            // the query string.
            intent.putExtra("h5URL", "https://app-api.example/app/goods_detail?activityCode=" + item.activityCode + "&goodsCode=" + item.goodsCode)
            intent.setClass(activity, SZHybridActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity as Activity, intent, HYBRID_REQUEST_CODE)
        }
    }

    // 请求套餐列表
    fun requestCheckupGoodsService() {
        // 初始化参数
        val request = SZCommonRequest()
        val requestBean = SZCommonBean()
        // This request runs in the background without a loading view.
        requestBean.ifNeedLoadingView = false
        requestBean.commonRequest = request

        object: SZNetwork(SZCommonServiceEnum.checkupGoods, context, requestBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // Assumes the checkupGoods service always returns an SZCheckupGoodsResponse; any
                // other type makes this cast throw.
                val response = result as SZCheckupGoodsResponse
                with(mAdapter!!) {
                    // The whole list is replaced by goods1, and notifyDataSetChanged redraws the
                    // rows.
                    dataArray = response.data.goods1
                    notifyDataSetChanged()
                }
            }

            /**
             * Failures are ignored, so the list keeps whatever data it already had.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()
    }

    // 处理视图跳转返回操作
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 登录成功后跳转到H5我的报告页面
        if (resultCode == SZLoginActivity.CODE.LOGIN_RESULT_CODE
                && requestCode == REPORT_REQUEST_CODE) {
            val intent = Intent()
            intent.putExtra("h5URL", "https://app-api.example/app/user/report_list")
            intent.setClass(activity, SZHybridActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity as Activity, intent, HYBRID_REQUEST_CODE)
        }
    }

    /**
     * Request codes that mark which launch a returned result belongs to.
     */
    companion object {
        val HYBRID_REQUEST_CODE: Int = 1001 // H5跳转请求码
        val REPORT_REQUEST_CODE: Int = 1002 // 报告页登录请求码
        val ASK_REQUEST_CODE: Int = 2001 // 咨询页请求码
    }

    // ***********************SZAdapterCallback Start***************************
    // 预约页面
    override fun gotoCheckupPage() {
        // Scheduling is handled by the host activity rather than by launching a screen from here.
        mainActivityCallback!!.gotoCheckupPage()
    }

    // 问诊页面
    override fun gotoAskPage() {
        // Launched through the activity, tagged with ASK_REQUEST_CODE.
        SZLaunchUtil.launchActivityForResult(activity as Activity, SZAskContentActivity::class.java, ASK_REQUEST_CODE)
    }

    // 用户报告页面
    override fun gotoReportPage() {
        // 判断是否已经登录
        val session = SZDataManagerUtil.getInstance().session
        if (session.isEmpty()) {
            // 如果未登录则跳转到原生登录页面
            SZLaunchUtil.launchActivityForResult(activity as Activity, SZLoginActivity::class.java, REPORT_REQUEST_CODE)
        } else {
            // 如果已经登录则跳转到H5页面
            val intent = Intent()
            intent.putExtra("h5URL", "https://app-api.example/app/user/report_list")
            intent.setClass(activity, SZHybridActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity as Activity, intent, HYBRID_REQUEST_CODE)
        }
    }

    // 会员权益页面
    override fun gotoVipPage() {
        val intent = Intent()
        intent.putExtra("h5URL", "https://app-api.example/app/member/equity")
        intent.setClass(activity, SZHybridActivity::class.java)
        SZLaunchUtil.launchActivityForResult(activity as Activity, intent, HYBRID_REQUEST_CODE)
    }
    // ***********************SZAdapterCallback End*****************************
}
