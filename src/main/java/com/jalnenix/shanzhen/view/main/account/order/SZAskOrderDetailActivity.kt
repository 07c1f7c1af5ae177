/*
 * Loads one order's details from the network and shows them in a list with a submit button that
 * opens SZAskDetailActivity for the same order. onCreate reads the order code from the launching
 * intent, wires the adapter and button, and then starts the request. Only a successful response
 * fills the adapter and makes the button visible. The detail screen is started for a result under
 * DETAIL_REQUEST_CODE.
 */
package com.jalnenix.shanzhen.view.main.account.order

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderDetailResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.order.adapter.SZAskOrderDetailAdapter
import com.jalnenix.shanzhen.view.main.ask.SZAskDetailActivity

import ezy.ui.view.BadgeButton

class SZAskOrderDetailActivity : SZBaseActivity(){
    private lateinit var toolbarTitleView:TextView
    private lateinit var mListView:ListView
    lateinit var mAdapter:SZAskOrderDetailAdapter

    lateinit var submitBtn:Button
    /**
     * Replaced in onCreate by the "orderCode" extra, which is null if the intent lacks it; the
     * same value is sent in the request and forwarded to the detail screen.
     */
    private var orderCode: String? = ""

    companion object  {
        /**
         * Same value (1001) as SZOrderActivity.CHECKUP_REQUEST_CODE.
         */
        val DETAIL_REQUEST_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szask_order_detail)
        orderCode = intent.getStringExtra("orderCode")
        mListView = findViewById(R.id.content_listView) as ListView
        mAdapter = SZAskOrderDetailAdapter(this)
        mListView.adapter = mAdapter
        submitBtn = findViewById(R.id.submit_button) as Button
        // Stays hidden until the detail request succeeds; INVISIBLE keeps its space in the layout.
        submitBtn.visibility = View.INVISIBLE
        submitBtn.setOnClickListener {
            val intent = Intent()
            intent.putExtra("orderCode",orderCode)
            intent.setClass(this, SZAskDetailActivity::class.java)
            SZLaunchUtil.launchActivityForResult(this,intent, DETAIL_REQUEST_CODE)
        }
        // Runs last because the success callback uses mAdapter and submitBtn, which are lateinit
        // and must already be assigned.
        requestAskOrderDetailService()
    }

    override fun onCreateCustomToolBar(toolbar:Toolbar){
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView.text = "订单详情"

        val rightButton = toolbar.findViewById<View>(R.id.right_bar) as BadgeButton
        rightButton.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Wraps the order code in an SZCommonRequest inside an SZCommonBean and hands it to an
     * anonymous SZNetwork for the askOrderDetail service; start() begins the call and the
     * overridden callbacks receive the outcome.
     */
    private fun requestAskOrderDetailService(){
        val commonReq = SZCommonRequest()
        commonReq.orderCode = orderCode
        val bean = SZCommonBean()
        bean.commonRequest = commonReq
        object : SZNetwork(SZCommonServiceEnum.askOrderDetail, this, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // The cast assumes askOrderDetail always yields an SZAskOrderDetailResponse; any
                // other SZObject would throw ClassCastException here.
                val response = result as SZAskOrderDetailResponse
                // Replacing the adapter's data and then calling notifyDataSetChanged makes the
                // ListView redraw its rows from the new response.
                mAdapter.data = response
                mAdapter.notifyDataSetChanged()
                submitBtn.visibility = View.VISIBLE
            }
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }

        }.start()
    }
}
