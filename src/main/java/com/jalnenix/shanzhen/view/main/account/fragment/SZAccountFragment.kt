/*
 * Backs the account tab: a ListView filled by SZAccountAdapter whose row taps are routed to native
 * screens, web pages in SZHybridActivity, or the phone dialer. Routing depends on three values
 * read from the SZDataManagerUtil singleton at tap time: whether the session is non-empty, whether
 * isDoctor is "1" and whether isReviewed is "1". Rows are identified only by position, so each
 * state has its own position table. When no user is logged in, protected rows first open
 * SZLoginActivity under a request code that names the destination, and onActivityResult opens that
 * destination once a success result comes back. The adapter's gotoVipPage callback uses the same
 * login-then-resume pattern.
 */
package com.jalnenix.shanzhen.view.main.account.fragment

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity
import com.jalnenix.shanzhen.view.main.account.about.SZAboutActivity
import com.jalnenix.shanzhen.view.main.account.adapter.SZAccountAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.SZDoctorCenterActivity
import com.jalnenix.shanzhen.view.main.account.order.SZAskOrderActivity
import com.jalnenix.shanzhen.view.main.account.order.SZOrderActivity
import com.jalnenix.shanzhen.view.main.account.setting.SZSettingActivity

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest

/**
 * Acts as both the list's click listener and the adapter's callback, so every tap on a row and
 * every VIP action from the adapter ends up in this class.
 */
class SZAccountFragment : Fragment(), AdapterView.OnItemClickListener, SZAccountAdapter.SZAdapterCallback {
    /**
     * Created once in initView and kept for the fragment's life; onActivityResult null-checks it
     * because a result can arrive before any view was built.
     */
    private var mAdapter: SZAccountAdapter? = null
    /**
     * Inflated only once; onCreateView returns the same instance on later calls instead of
     * inflating again.
     */
    private var mContentView: View? = null
    /**
     * Set in initView together with its click listener and adapter; the other methods do not touch
     * it.
     */
    private var mListView: ListView? = null

    /**
     * Request codes are all distinct so onActivityResult can tell which flow returned. ORDER, ASK,
     * HEALTH, REPORT, COUPON and VIP also mark where to go after a login. SUCCESS_RESULT_CODE is
     * compared against result codes, not request codes.
     */
    companion object {
        /**
         * Shared by every SZHybridActivity launch. onActivityResult has no branch for it, so a
         * success result from a web page only refreshes the list.
         */
        val HYBRID_REQUEST_CODE = 1001
        /**
         * Used both to resume the order destination after login and to launch SZAskOrderActivity
         * directly. On a success result, onActivityResult opens SZOrderActivity for it whichever
         * screen was started.
         */
        val ORDER_REQUEST_CODE  = 1002
        val REPORT_REQUEST_CODE = 1003
        val COUPON_REQUEST_CODE = 1004
        val SETTING_REQUEST_CODE = 1005
        val DOCTOR_REQUEST_CODE = 1006
        val VIP_REQUEST_CODE = 1007
        /**
         * Used only by the plain login row at position 0; after a successful login it just
         * triggers the list refresh and opens nothing else.
         */
        val LOGIN_REQUEST_CODE = 1008
        val HEALTH_REQUEST_CODE = 1009
        val ABOUT_REQUEST_CODE = 1010
        /**
         * Sent with SZLoginActivity when a logged-out user taps the ask row; onActivityResult then
         * opens SZAskOrderActivity, launching it under ORDER_REQUEST_CODE.
         */
        val ASK_REQUEST_CODE = 1011
        /**
         * Accepted by onActivityResult as success alongside SZLoginActivity.LOGIN_RESULT_CODE; any
         * other result code, such as a cancel, is ignored entirely.
         */
        val SUCCESS_RESULT_CODE = 200
    }

    /**
     * The null check makes inflation happen once. If the view is destroyed and recreated, the old
     * content view, its ListView and its adapter are handed back unchanged.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mContentView == null) {
            initView(inflater, container)
        }
        return mContentView
    }

    /**
     * Steps run in order: inflate without attaching to container, find the ListView, register this
     * as click listener, then build the adapter with this as its callback. context!! throws if the
     * fragment has no context, so this must only run while attached, as it does from onCreateView.
     */
    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        mContentView = inflater.inflate(R.layout.fragment_szaccount, container, false)
        mListView = mContentView!!.findViewById(R.id.content_listView) as ListView
        mListView!!.onItemClickListener = this
        mAdapter = SZAccountAdapter(context!!, this)
        mListView!!.adapter = mAdapter
    }

    /**
     * Redraws the rows only when a session exists, so a login finished elsewhere shows up when the
     * tab returns. With an empty session the list keeps whatever it last drew.
     */
    override fun onResume() {
        super.onResume()
        val session = SZDataManagerUtil.getInstance().getSession()
        if (!session.isEmpty()) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Picks one of five position tables from session, isDoctor and isReviewed. For example,
     * position 3 opens SZAskOrderActivity for a logged-in reviewed doctor, but the health list for
     * a logged-in doctor who is not reviewed. A position with no matching case does nothing,
     * because no when block has an else. The tables must keep the same row order as the adapter
     * draws for that state, since only the index links a row to its action.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        //0 未登录没认证
        //1 未登录已认证
        //2 已登录普通用户
        //3 已登录医生没认证
        //4 已登录医生已认证
        val session = SZDataManagerUtil.getInstance().getSession()
        // A non-empty session counts as logged in. Every case in this branch launches its screen
        // directly, without going through login.
        if (!session.isEmpty()) {
            // Doctor rows include the doctor center at position 1, so every later row sits one
            // place lower than for an ordinary user with the same review flag.
            if (SZDataManagerUtil.getInstance().isDoctor.equals("1")) {
                //已登录医生
                if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) {
                    // Reviewed doctor table, rows 0 to 10: doctor center, order list, ask, health
                    // list, reports, coupons, problem center, settings, about, then contact.
                    when (position) {
                        0 -> {
                            val session = SZDataManagerUtil.getInstance().getSession()
                            if (session.isEmpty()) {
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
                            }
                        }
                        1 -> {//  医生中心
                            // Opened only from the two doctor tables; DOCTOR_REQUEST_CODE has no
                            // branch in onActivityResult, so a success result from it only
                            // refreshes the list.
                            SZLaunchUtil.launchActivityForResult(activity, SZDoctorCenterActivity::class.java, DOCTOR_REQUEST_CODE)
                        }
                        2 -> {// 订单列表
                            val intent = Intent()
                            // The "h5URL" extra is what tells SZHybridActivity which page to load.
                            // Every web row builds the same Intent pattern with a different page.
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/order_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        3 -> {// 去提问
                            // Launched with ORDER_REQUEST_CODE, so a success result from this
                            // screen makes onActivityResult open SZOrderActivity next.
                            SZLaunchUtil.launchActivityForResult(activity, SZAskOrderActivity::class.java, ORDER_REQUEST_CODE)
                        }
                        4 -> {// 健康档案
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        5 -> {// 我的报告
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        6 -> {// 我的优惠券
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        7 -> {// 常见问题
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/problem_center")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        8 -> {// 设置
                            SZLaunchUtil.launchActivityForResult(activity, SZSettingActivity::class.java, SETTING_REQUEST_CODE)
                        }
                        9 -> {// 关于
                            SZLaunchUtil.launchActivityForResult(activity, SZAboutActivity::class.java, ABOUT_REQUEST_CODE)
                        }
                        10 -> {// 联系我们
                            // Calls the dialer method directly. The annotations on it are read by
                            // PermissionsDispatcher, whose generated helper is what drives the
                            // rationale, denied and never-ask-again callbacks below.
                            showCallPhonePermission()
                        }
                    }
                } else {
                    // Doctor without review: the same rows as the reviewed doctor, except that the
                    // ask row is missing. Health list moves to 3 and contact to 9.
                    when (position) {
                        0 -> {
                            val session = SZDataManagerUtil.getInstance().getSession()
                            if (session.isEmpty()) {
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
                            }
                        }
                        1 -> {//  医生中心
                            SZLaunchUtil.launchActivityForResult(activity, SZDoctorCenterActivity::class.java, DOCTOR_REQUEST_CODE)
                        }
                        2 -> {// 订单列表
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/order_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        3 -> {// 健康档案
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        4 -> {// 我的报告
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        5 -> {// 我的优惠券
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        6 -> {// 常见问题
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/problem_center")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        7 -> {// 设置
                            SZLaunchUtil.launchActivityForResult(activity, SZSettingActivity::class.java, SETTING_REQUEST_CODE)
                        }
                        8 -> {// 关于
                            SZLaunchUtil.launchActivityForResult(activity, SZAboutActivity::class.java, ABOUT_REQUEST_CODE)
                        }
                        9 -> {// 联系我们
                            showCallPhonePermission()
                        }
                    }
                }
            } else {
                // 已登录
                if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) {
                    // Logged-in ordinary user with review: no doctor center, so the order list is
                    // at 1, ask at 2 and contact at 9.
                    when (position) {
                        0 -> {
                            val session = SZDataManagerUtil.getInstance().getSession()
                            if (session.isEmpty()) {
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
                            }
                        }
                        1 -> {//  全部订单
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/order_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        2 -> {// 去提问
                            SZLaunchUtil.launchActivityForResult(activity, SZAskOrderActivity::class.java, ORDER_REQUEST_CODE)
                        }
                        3 -> {// 健康档案
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        4 -> {// 我的报告
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        5 -> {// 我的优惠券
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        6 -> {// 常见问题
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/problem_center")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        7 -> {// 设置
                            SZLaunchUtil.launchActivityForResult(activity, SZSettingActivity::class.java, SETTING_REQUEST_CODE)
                        }
                        8 -> {// 关于
                            SZLaunchUtil.launchActivityForResult(activity, SZAboutActivity::class.java, ABOUT_REQUEST_CODE)
                        }
                        9 -> {// 联系我们
                            showCallPhonePermission()
                        }
                    }
                } else {
                    // 未认证
                    when (position) {
                        // Logged-in ordinary user without review: neither doctor center nor ask
                        // row, giving nine rows from 0 to 8 with contact last.
                        0 -> {
                            val session = SZDataManagerUtil.getInstance().getSession()
                            if (session.isEmpty()) {
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
                            }
                        }
                        1 -> {//  全部订单
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/order_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        2 -> {// 健康档案
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        3 -> {// 我的报告
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        4 -> {// 我的优惠券
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        5 -> {// 常见问题
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/problem_center")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                        6 -> {// 设置
                            SZLaunchUtil.launchActivityForResult(activity, SZSettingActivity::class.java, SETTING_REQUEST_CODE)
                        }
                        7 -> {// 关于
                            SZLaunchUtil.launchActivityForResult(activity, SZAboutActivity::class.java, ABOUT_REQUEST_CODE)
                        }
                        8 -> {// 联系我们
                            showCallPhonePermission()
                        }
                    }
                }
            }
        } else {
            // 未登录
            if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) {
                // 未登录已认证
                when (position) {
                    // Logged-out table with review: nine rows. Each personal row checks the
                    // session again and, if it is empty, opens SZLoginActivity with that row's own
                    // request code so login can lead back to it. There is no settings row, so
                    // about is at 7 and contact at 8.
                    0 -> {
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
                        }
                    }
                    1 -> {//  全部订单
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            // ORDER_REQUEST_CODE makes onActivityResult open SZOrderActivity after
                            // login, while the logged-in path just below opens the web order list.
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, ORDER_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/order_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    2 -> {// 去提问
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            // After login, onActivityResult continues to SZAskOrderActivity.
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, ASK_REQUEST_CODE)
                        } else {
                            SZLaunchUtil.launchActivityForResult(activity, SZAskOrderActivity::class.java, ORDER_REQUEST_CODE)
                        }
                    }
                    3 -> {// 健康档案
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            // After a successful login, HEALTH_REQUEST_CODE makes onActivityResult
                            // open the same health list page.
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, HEALTH_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    4 -> {// 我的报告
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            // REPORT_REQUEST_CODE makes onActivityResult open the report list page
                            // once login succeeds.
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, REPORT_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    5 -> {// 我的优惠券
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            // COUPON_REQUEST_CODE makes onActivityResult open the coupon page once
                            // login succeeds.
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, COUPON_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    6 -> {// 常见问题
                        // The problem center, about and contact rows need no session, so they open
                        // at once even when logged out.
                        val intent = Intent()
                        intent.putExtra("h5URL", "https://api.clinic.example/app/user/problem_center")
                        intent.setClass(activity, SZHybridActivity::class.java)
                        SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                    }
                    7 -> {// 关于
                        SZLaunchUtil.launchActivityForResult(activity, SZAboutActivity::class.java, ABOUT_REQUEST_CODE)
                    }
                    8 -> {// 联系我们
                        showCallPhonePermission()
                    }
                }
            } else {
                // 未登录未认证
                when (position) {
                    // Logged-out table without review: like the reviewed logged-out table but
                    // without the ask row. Eight rows, 0 to 7, with about at 6 and contact at 7.
                    0 -> {
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
                        }
                    }
                    1 -> {//  全部订单
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, ORDER_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/order_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    2 -> {// 健康档案
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, HEALTH_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    3 -> {// 我的报告
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, REPORT_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    4 -> {// 我的优惠券
                        val session = SZDataManagerUtil.getInstance().getSession()
                        if (session.isEmpty()) {
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, COUPON_REQUEST_CODE)
                        } else {
                            val intent = Intent()
                            intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                            intent.setClass(activity, SZHybridActivity::class.java)
                            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                        }
                    }
                    5 -> {// 常见问题
                        val intent = Intent()
                        intent.putExtra("h5URL", "https://api.clinic.example/app/user/problem_center")
                        intent.setClass(activity, SZHybridActivity::class.java)
                        SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                    }
                    6 -> {// 关于
                        SZLaunchUtil.launchActivityForResult(activity, SZAboutActivity::class.java, ABOUT_REQUEST_CODE)
                    }
                    7 -> {// 联系我们
                        showCallPhonePermission()
                    }
                }
            }
        }
    }

    /**
     * Reacts only to a success result code. It first refreshes the list, then, if the request code
     * marks a destination that was waiting on login, launches that destination. Trace: a
     * logged-out user taps coupons, login starts with 1004 and comes back with LOGIN_RESULT_CODE,
     * the list is redrawn and the coupon page opens under HYBRID_REQUEST_CODE. A success from that
     * page only refreshes, so the chain stops.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == SZLoginActivity.LOGIN_RESULT_CODE || resultCode == SUCCESS_RESULT_CODE) {
            // mAdapter stays null until onCreateView has run once; without this check no refresh
            // is attempted.
            if (mAdapter != null) {
                mAdapter?.notifyDataSetChanged()
            }
            // Resumes the entry that sent the user to login: VIP, order, ask, health, report or coupon.
            // Any other request code, including HYBRID_REQUEST_CODE and LOGIN_REQUEST_CODE, only
            // refreshes the list.
            if (requestCode == VIP_REQUEST_CODE) {
                // 会员权益
                val intent = Intent()
                // Same member page that gotoVipPage opens directly, reached here after a login
                // started by gotoVipPage with VIP_REQUEST_CODE.
                intent.putExtra("h5URL", "https://api.clinic.example/app/member/equity")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            } else if (requestCode == ORDER_REQUEST_CODE) {
                // 所有订单
                SZLaunchUtil.launchActivityForResult(activity, SZOrderActivity::class.java, ORDER_REQUEST_CODE)
            } else if (requestCode == ASK_REQUEST_CODE) {
                // 去提问
                SZLaunchUtil.launchActivityForResult(activity, SZAskOrderActivity::class.java, ORDER_REQUEST_CODE)
            } else if (requestCode == HEALTH_REQUEST_CODE) {
                // 健康档案
                val intent = Intent()
                // Each resumed web page is launched under HYBRID_REQUEST_CODE rather than its own
                // code, so its result cannot trigger another resume.
                intent.putExtra("h5URL", "https://api.clinic.example/app/user/health_list")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            } else if (requestCode == REPORT_REQUEST_CODE) {
                val intent = Intent()
                // Same report list page that the logged-in report rows open.
                intent.putExtra("h5URL", "https://api.clinic.example/app/user/report_list")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            } else if (requestCode == COUPON_REQUEST_CODE) {
                val intent = Intent()
                // Same coupon page that the logged-in coupon rows open.
                intent.putExtra("h5URL", "https://api.clinic.example/app/user/ticket")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            }
        }
    }

    /**
     * Called by SZAccountAdapter through SZAdapterCallback. An empty session sends the user to
     * login with VIP_REQUEST_CODE, so onActivityResult opens the member page afterwards. Otherwise
     * that page opens at once.
     */
    override fun gotoVipPage() {
        val session = SZDataManagerUtil.getInstance().getSession()
        if (session.isEmpty()) {
            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, VIP_REQUEST_CODE)
        } else {
            val intent = Intent()
            intent.putExtra("h5URL", "https://api.clinic.example/app/member/equity")
            intent.setClass(activity, SZHybridActivity::class.java)
            SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
        }
    }

    /**
     * PermissionsDispatcher reads this annotation to tie the method to CALL_PHONE and to the three
     * handlers below. ACTION_DIAL opens the dialer with the number filled in and does not place
     * the call itself.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    internal fun showCallPhonePermission() {
        val intent = Intent(Intent.ACTION_DIAL)
        // The tel: scheme carries the number that the dialer shows.
        intent.data = Uri.parse("tel:4001234567")
        startActivity(intent)
    }

    /**
     * Calling proceed at once continues the permission request with no in-app explanation, so the
     * user sees the system prompt again.
     */
    @OnShowRationale(Manifest.permission.CALL_PHONE)
    internal fun showCallPhoneRationale(request: PermissionRequest) {
        request.proceed()
    }

    /**
     * Shows a short toast saying the phone permission was refused. Nothing else changes, and the
     * contact row can be tapped again.
     */
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    internal fun showCallPhoneDenied() {
        Toast.makeText(activity, "拒绝电话授权", Toast.LENGTH_SHORT).show()
    }

    /**
     * Once the user picks never ask again, the system no longer prompts. This dialog tells them
     * where in the system settings to turn the phone permission on.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    internal fun showCallPhoneNeverAskAgain() {
        // The button's listener lambda is empty, so it adds no action of its own beyond whatever
        // SZAlertWidget does when a button is pressed.
        SZAlertWidget(activity).builder()
                .setMessage("如果需要您可以在\"设置\"-\"应用程序\"-\"医安\"-\"权限\"中打开电话权限。")
                .setPositiveButton("知道了") { dialog, which -> }
                .show()
    }
}
