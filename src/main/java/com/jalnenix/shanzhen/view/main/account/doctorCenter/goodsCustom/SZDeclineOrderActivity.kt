/*
 * Lets a doctor refuse an order by picking one of the reason groups in an expandable list and
 * entering a reason held by SZDeclineOrderAdapter. Group clicks and expansion keep one group open
 * and record its index in the adapter's currentPosition; the submit button checks the adapter's
 * refuseReason and sends a declineOrder request with the order and doctor codes taken from the
 * launching intent. On success the activity returns REFUSE_RESULT_CODE and finishes; on failure it
 * only logs and stays open.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZDeclineOrderRequest
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter.SZDeclineOrderAdapter
import ezy.ui.view.BadgeButton

/**
 * 描述: 拒单界面
 */
class SZDeclineOrderActivity : SZBaseActivity(), ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener, View.OnClickListener {

    private lateinit var toolbarTitleView: TextView

    private lateinit var mListView: ExpandableListView
    private lateinit var mAdapter: SZDeclineOrderAdapter

    private lateinit var submitButton: Button
    /**
     * Both codes come from intent extras in onCreate and are sent unchanged, null included, with
     * the decline request.
     */
    private var orderCode: String? = null
    private var doctorCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szdecline_order)

        // 初始化界面元素
        mListView = findViewById(R.id.content_listView)
        // Null hides the default expand arrow.
        mListView.setGroupIndicator(null)
        mListView.setOnGroupClickListener(this)
        mListView.setOnChildClickListener(this)
        mListView.setOnGroupExpandListener(this)

        mAdapter = SZDeclineOrderAdapter(this)
        mListView.setAdapter(mAdapter)

        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener(this)

        orderCode = intent.getStringExtra("orderCode")
        doctorCode = intent.getStringExtra("doctorCode")
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * 重写自定义工具条
     */
    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()

        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.text = "医生拒单"

        val rightItemButton = toolbar.findViewById(R.id.right_bar) as BadgeButton
        // INVISIBLE hides the button but keeps its space in the toolbar.
        rightItemButton.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * 描述: 医生拒单服务
     */
    fun requestDeclineOrderService(refuseReasonType: Int, refuseReason: String) {
        val declineOrderRequest = SZDeclineOrderRequest()
        declineOrderRequest.orderCode = this.orderCode
        declineOrderRequest.doctorCode = this.doctorCode
        // The type is the chosen group index plus one, sent as text, so group 0 becomes "1".
        declineOrderRequest.refuseReasonType = refuseReasonType.toString()
        declineOrderRequest.refuseReason = refuseReason
        val szCommon = SZCommonBean()
        szCommon.declineOrderRequest = declineOrderRequest

        object : SZNetwork(SZCommonServiceEnum.declineOrder, this@SZDeclineOrderActivity, szCommon) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")
                // Sets the result before finishing so the caller of startActivityForResult sees
                // REFUSE_RESULT_CODE; the toolbar's back arrow finishes without setting it.
                setResult(REFUSE_RESULT_CODE)
                finish()
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(TAG, "onFailed")
            }
        }.start()
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Clicking the group that is already current returns true, which consumes the click so the
        // list does not collapse it. Example: with currentPosition 0, tapping group 2 stores 2,
        // collapses it and returns false, so the list's default handling expands group 2 and
        // onGroupExpand closes groups 0 and 1.
        if (mAdapter.currentPosition == groupPosition) {
            return true
        } else {
            mAdapter.currentPosition = groupPosition
            mListView.collapseGroup(groupPosition)
            return false
        }
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Returning false leaves child clicks to the list's default handling.
        return false
    }

    override fun onGroupExpand(groupPosition: Int) {
        // Only indices 0 to 2 are visited, so this keeps a single group open for up to three
        // groups.
        for (i in 0..2) {
            if (i != groupPosition) {
                mListView.collapseGroup(i)
            }
        }
    }

    override fun onClick(v: View) {
        // A null or empty reason shows an alert and sends nothing.
        if (mAdapter.refuseReason == null || mAdapter.refuseReason!!.isEmpty()) {
            SZAlertWidget(this@SZDeclineOrderActivity).builder()
                    .setTitle("抱歉")
                    .setMessage("请填写拒单原因，谢谢！")
                    .setNegativeButton("知道了", null)
                    .show()
            return
        }

        requestDeclineOrderService(mAdapter.currentPosition + 1, mAdapter.refuseReason!!)
    }

    companion object {
        internal const val TAG = "SZDeclineOrderActivity"
        val REFUSE_RESULT_CODE = 1002
    }
}
