/*
 * Shows the settings page as a list whose rows change with a do-not-disturb flag fetched from the
 * server. The flag and an authorization flag are kept as "0"/"1" strings on the adapter, where the
 * query, the switch callback, the choice dialog and the update request all read and write them.
 * The list and the logout text appear only after the first query succeeds. Leaving by back, logout
 * or a finished phone change sets a result with a "pageName" extra before the page closes.
 */
package com.jalnenix.shanzhen.view.main.account.setting

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.setting.adapter.SZSettingAdapter

import ezy.ui.view.BadgeButton

/**
 * @文件描述: 设置页
 */
class SZSettingActivity : SZBaseActivity(), AdapterView.OnItemClickListener, SZSettingAdapter.SZSettingCallback {
    companion object {
        /**
         * Request code for the phone-change page; onActivityResult matches results against this
         * value.
         */
        val HYBRID_REQUEST_CODE = 1001
        val CHANGE_PHONE_REQUEST_CODE = 1002

        /**
         * Both result codes are 200, so both the logout and the back path return the same code
         * with the same extra.
         */
        val LOGOUT_RESULT_CODE = 200
        val BACK_RESULT_CODE = 200
    }

    private var mListView: ListView? = null
    /**
     * Holds needRemind and authorizeReportView, which decide the meaning of rows 1 and 2 and are
     * the values sent in the update request.
     */
    private var mAdapter: SZSettingAdapter? = null
    /**
     * Kept hidden until the status query succeeds.
     */
    private var logoutTextView: TextView? = null
    private var toolbarTitleView: TextView? = null

    /** 页面创建阶段 **/
    override fun onCreate(savedInstanceState: Bundle?) {
        /** 最大程度的复用基类方法 **/
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szsetting)
        mListView = findViewById(R.id.content_listView) as ListView
        mListView!!.setOnItemClickListener(this)
        mAdapter = SZSettingAdapter(this, this)
        logoutTextView = findViewById(R.id.logout_textView) as TextView
        // Hidden until requestQueryReportAuthService succeeds, so logout is not offered before the
        // page has its data.
        logoutTextView!!.visibility = View.GONE
        logoutTextView!!.setOnClickListener {
            // The session is removed before the result is set, so the caller receives the logout
            // result after the session is already gone.
            SZDataManagerUtil.getInstance().removeSession()
            val intent = Intent()
            intent.putExtra("pageName", "SZSettingActivity")
            setResult(LOGOUT_RESULT_CODE, intent)
            finish()
        }
        // The adapter is attached only in the query's success callback, and failures are ignored
        // there. If this first query fails, the list stays empty and logout stays hidden.
        requestQueryReportAuthService()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        // The button layout is inflated straight into the toolbar so its title view and right
        // button can be found inside it.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView!!.text = "设置"
        val rightButton = toolbar.findViewById(R.id.right_bar) as BadgeButton
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        rightButton.visibility = View.INVISIBLE
        // The navigation arrow returns BACK_RESULT_CODE with the same "pageName" extra as logout.
        toolbar.setNavigationOnClickListener {
            val intent = Intent()
            intent.putExtra("pageName", "SZSettingActivity")
            setResult(BACK_RESULT_CODE, intent)
            finish()
        }
    }

    /** 从栈顶激活（可见与不可见都成立）阶段 **/
    override fun onResume() {
        super.onResume()
    }

    /** 堆栈不处于栈顶（可见与不可见都成立）阶段 **/
    override fun onPause() {
        super.onPause()
    }

    /**
     * Rows shift with needRemind. When it is "0", row 1 is the authorization choice, row 2 the
     * phone change and row 3 the cancellation notice. Otherwise row 1 is the phone change and row
     * 2 the notice. Row 0 has no action here.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        /** listview点击事件回调 **/
        when(position) {
            1 -> {
                if (mAdapter!!.needRemind == "0") {
                    // For example, authorizeReportView "1" gives currentRow 0, so "同意授权" is
                    // checked; any other value checks index 1.
                    var currentRow = if (mAdapter!!.authorizeReportView == "1") 0 else 1
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this).setCancelable(false)
                    val items = arrayOf<CharSequence>("同意授权","不同意授权")
                    // Preselects "agree" (index 0) when authorizeReportView is "1", otherwise
                    // "disagree" (index 1); OK without another choice keeps the current setting.
                    builder.setSingleChoiceItems(items, currentRow) { dialog, which -> currentRow = which }
                        .setPositiveButton("确定") { dialog, which ->
                            mAdapter!!.authorizeReportView = if (currentRow == 0) "1" else "0"
                            // The adapter field changes before the request is sent, so the update
                            // carries the new choice. Cancel changes nothing and sends nothing.
                            requestUpdateReportAuthService() }
                        .setNegativeButton("取消") { dialog, which -> }.show()
                } else {
                    /** 跳转到修改手机页 **/
                    SZLaunchUtil.launchActivityForResult(this, SZChangePhoneActivity::class.java, CHANGE_PHONE_REQUEST_CODE)
                }
            }
            2 -> {
                if (mAdapter!!.needRemind == "0") {
                    /** 跳转到修改手机页 **/
                    SZLaunchUtil.launchActivityForResult(this, SZChangePhoneActivity::class.java, CHANGE_PHONE_REQUEST_CODE)
                } else {
                    /** 显示注销帐号提示 **/
                    SZAlertWidget(this).builder().setTitle("确认注销帐号？")
                        .setMessage("您可以联系客服注销您当前的账户。注销后，您将无法使用当前账号，相关数据也将被删除无法找回，请谨慎操作。客服热线400-0000-000。")
                        .setNegativeButton("知道了", null).show()
                }
            }
            3 -> {
                /** 显示注销帐号提示 **/
                SZAlertWidget(this).builder().setTitle("确认注销帐号？")
                    .setMessage("您可以联系客服注销您当前的账户。注销后，您将无法使用当前账号，相关数据也将被删除无法找回，请谨慎操作。客服热线400-0000-000。")
                    .setNegativeButton("知道了", null).show()
            }
        }
    }

    /**
     * Called from the adapter through SZSettingCallback when its switch changes.
     */
    override fun switchCheckupAuth(isOpen: Boolean) {
        // needRemind "0" means do-not-disturb is on. Turning it on also sets authorization to "1"
        // before the update is sent. The row count follows needRemind, so the list is told at once.
        mAdapter!!.needRemind = if (isOpen) "0" else "1"
        if (isOpen) {
            mAdapter!!.authorizeReportView = "1"
        }
        mAdapter!!.notifyDataSetChanged()
        // The toast is centred on screen and reports the new state before the server has confirmed
        // it.
        val toast: Toast = Toast.makeText(this, if (isOpen) "已开启免打扰" else "已关闭免打扰", Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
        requestUpdateReportAuthService()
    }

    fun requestQueryReportAuthService() {
        /** 获取免打扰状态 **/
        val request = SZCommonRequest()
        val bean = SZCommonBean()
        bean.commonRequest = request
        // Errors are left to SZNetwork's alert; the onFailed here adds nothing.
        bean.ifNeedErrorAlert = true
        bean.ifNeedLoadingView = false
        object : SZNetwork(SZCommonServiceEnum.queryReportAuth, this, bean){
            public override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                result as SZResponse
                // Integer fields are turned into strings so they compare against the "0"/"1"
                // literals used elsewhere.
                mAdapter!!.needRemind = result.resultJsonObject.getInt("needRemind").toString()
                mAdapter!!.authorizeReportView = result.resultJsonObject.getInt("hasAuthorizeReportView").toString()
                // Setting the adapter here, not in onCreate, keeps the list empty until the flags
                // are known. When the query runs again after a failed update, the adapter is set
                // again, which redraws the list.
                mListView!!.adapter = mAdapter
                logoutTextView!!.visibility = View.VISIBLE
            }

            /**
             * Left empty, so the page keeps whatever it already shows.
             */
            public override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    fun requestUpdateReportAuthService() {
        /** 修改免打扰状态 **/
        val request = SZCommonRequest()
        // Sends the values already changed locally. On success they are replaced by what the
        // server returns and the list is refreshed; on failure the saved values are read again.
        request.needRemind = mAdapter!!.needRemind
        request.authorizeReportView = mAdapter!!.authorizeReportView
        val bean = SZCommonBean()
        bean.commonRequest = request
        bean.ifNeedErrorAlert = true
        bean.ifNeedLoadingView = false
        // Same request setup as the query: errors are shown as alerts and no loading view appears.
        object : SZNetwork(SZCommonServiceEnum.updateReportAuth, this, bean){
            public override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                result as SZResponse
                mAdapter!!.needRemind = result.resultJsonObject.getInt("needRemind").toString()
                mAdapter!!.authorizeReportView = result.resultJsonObject.getInt("hasAuthorizeReportView").toString()
                mAdapter!!.notifyDataSetChanged()
            }

            public override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // Reloads the saved state so the local change made before sending is dropped in
                // favour of the server's values.
                requestQueryReportAuthService()
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only one combination of request code and result code closes this page; every other
        // result is ignored.
        super.onActivityResult(requestCode, resultCode, data)
        // A successful phone change, or the logout it offers, is passed on to this page's caller
        // with the same code and this page's name, so the account tab redraws its rows, and this
        // page closes.
        if (requestCode == CHANGE_PHONE_REQUEST_CODE && resultCode == SZOldPhoneActivity.CODE.BACK_RESULT_OK) {
            setResult(SZOldPhoneActivity.CODE.BACK_RESULT_OK, Intent().putExtra("pageName", "SZSettingActivity"))
            finish()
        }
    }
}
