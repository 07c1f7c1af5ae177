/*
 * Shows a list of goods and opens the tapped item's detail page in the hybrid activity. The
 * fragment inflates its layout once and keeps the root view. On later onCreateView calls it
 * returns that same view, so the list and adapter survive. A row tap reads the matching entry from
 * the adapter's dataArray and builds a detail URL from its activity and goods codes. It then
 * launches SZHybridActivity for a result with HYBRID_REQUEST_CODE.
 */
package com.jalnenix.shanzhen.view.main.goods.fragment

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

class SZYoungGoodsFragment : Fragment(), AdapterView.OnItemClickListener {
    private var mContentView: View? = null
    private var mListView: ListView? = null
    var mAdapter: SZGoodsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view tree and adapter are built only on the first call, and later calls reuse the
        // cached root.
        if (mContentView == null) {
            initView(inflater, container)
        }

        return mContentView
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        mContentView = inflater.inflate(R.layout.fragment_szyoung_goods, container, false)

        // list view
        mListView = mContentView!!.findViewById(R.id.content_listView) as ListView
        mListView!!.onItemClickListener = this
        // The adapter starts empty, and this fragment never writes to its dataArray.
        mAdapter = SZGoodsAdapter(context)
        mListView!!.adapter = mAdapter
    }

    // --------------------
    // AdapterView.OnItemClickListener
    // --------------------
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position indexes dataArray directly, so the list must have no header row in front of
        // the items.
        val item = mAdapter!!.dataArray.get(position)
        val intent = Intent()
        // Example: activityCode A1 and goodsCode G2 give the query string
        // activityCode=A1&goodsCode=G2 on the detail URL.
        intent.putExtra("h5URL", "https://api.checkup.example/app/goods_detail?activityCode="+ item.activityCode+"&goodsCode="+item.goodsCode)
        intent.setClass(activity, SZHybridActivity::class.java)
        SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)

    }

    companion object {
        /**
         * This request code is attached to the hybrid launch, so the returned result can be told
         * apart from other launches.
         */
        val HYBRID_REQUEST_CODE = 1001
    }
}
