/*
 * Shows one page of checkup goods as a ListView and opens the detail page of a tapped item in
 * SZHybridActivity. The view and its SZGoodsAdapter are built once, on the first onCreateView. The
 * list is filled from outside by replacing mAdapter's dataArray and notifying the adapter. A click
 * reads the item at the tapped position and passes its activityCode and goodsCode inside the h5URL
 * extra.
 */
package com.jalnenix.shanzhen.view.main.goods.fragment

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
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.main.goods.adapter.SZGoodsAdapter

class SZHospitalGoodsFragment : Fragment(), AdapterView.OnItemClickListener {

    private var mContentView: View? = null

    private var mListView: ListView? = null

    /**
     * Public so that the parent pager fragment can set dataArray. It stays null until this
     * fragment's view is first created.
     */
    var mAdapter: SZGoodsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (this.mContentView == null) {
            this.initView(inflater, container)
        }

        return this.mContentView
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        this.mContentView = inflater.inflate(R.layout.fragment_szhospital_goods, container, false)

        this.mListView = this.mContentView!!.findViewById<ListView>(R.id.content_listView)
        this.mListView!!.setOnItemClickListener(this)

        this.mAdapter = SZGoodsAdapter(this.context)
        this.mListView!!.adapter = this.mAdapter
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // position indexes dataArray directly.
        val item = this.mAdapter!!.dataArray[position]
        val launchIntent = Intent()
        // Both codes are appended as they are, without URL encoding.
        launchIntent.putExtra("h5URL", "https://api.shop-host.example/app/goods_detail?activityCode=" + item.activityCode + "&goodsCode=" + item.goodsCode)
        launchIntent.setClass(this.activity as Context, SZHybridActivity::class.java)
        // Started with request code 1001, the same value SZOldGoodsFragment uses, so a result
        // handler cannot tell the two pages apart by code.
        SZLaunchUtil.launchActivityForResult(this.activity as Activity, launchIntent, HYBRID_REQUEST_CODE)
    }

    companion object {
        val HYBRID_REQUEST_CODE = 1001;
    }
}
