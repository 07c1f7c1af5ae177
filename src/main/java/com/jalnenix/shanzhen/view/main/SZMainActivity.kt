/*
 * Runs the app's main screen: four tab pages in a pager that is kept in step with a bottom tab
 * bar. On creation it also starts the launch screen, a chain of two protocol requests and a
 * session refresh. The service protocol ("P0001") is fetched first, then the privacy protocol
 * ("P0008"). Only after both are stored does setupLawAlertView run. That method either shows a
 * consent dialog or, when nothing needs agreeing, requests the config that can trigger an app
 * update. Stored protocol versions, the user's protocol status and the session all live in
 * SZDataManagerUtil.
 */
package com.jalnenix.shanzhen.view.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.UIData
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZViewFindUtils
import com.jalnenix.shanzhen.extern.core.push.LocalBroadcastManager
import com.jalnenix.shanzhen.extern.utils.SZDateUtil
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZLawAlertWidget
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout
import com.jalnenix.shanzhen.extern.widget.tabLayout.entity.TabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.CustomTabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.OnTabSelectListener
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.service.utils.SZJSONObject
import com.jalnenix.shanzhen.view.extern.guide.SZGuideActivity
import com.jalnenix.shanzhen.view.extern.hybrid.fragment.SZHybridFragment
import com.jalnenix.shanzhen.view.extern.launch.SZLaunchActivity
import com.jalnenix.shanzhen.view.main.account.fragment.SZAccountFragment
import com.jalnenix.shanzhen.view.main.goods.fragment.SZGoodsFragment

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class SZMainActivity: AppCompatActivity(), SZMainActivityCallback {
    /**
     * Titles, both icon arrays and the fragments built in setupContentPage are matched by index:
     * tab i shows title i and pager page i. The loop in setupContentPage indexes the icon arrays
     * by the title indices, so a shorter icon array throws there.
     */
    private val mTitles = arrayOf("善诊", "体检", "家庭医生", "个人中心")
    private val mIconUnselectIds = intArrayOf(R.mipmap.btn_home_normal, R.mipmap.btn_checkup_normal, R.mipmap.btn_doctor_normal, R.mipmap.btn_account_normal)
    private val mIconSelectIds = intArrayOf(R.mipmap.btn_home_selected, R.mipmap.btn_checkup_selected, R.mipmap.btn_doctor_selected, R.mipmap.btn_account_selected)
    /**
     * Filled once in setupContentPage and handed to the tab bar in setupTabLayout.
     */
    private val mTabEntities = java.util.ArrayList<CustomTabEntity>()
    private val mFragments = java.util.ArrayList<Fragment>()
    /**
     * Both views are null until setupContentPage runs, so the !! uses in the goto methods and the
     * listeners throw if reached before then.
     */
    private var mTabLayout: CommonTabLayout? = null
    private var mViewPager: SZNoScrollViewPager? = null
    private lateinit var mDecorView: View
    private var mMessageReceiver: MessageReceiver? = null

    /**
     * Empty until requestProtocolService succeeds for the matching code. setupLawAlertView reads
     * both, so it is only called after the privacy response has arrived.
     */
    internal var serviceProtocolModel = SZJSONObject()
    internal var privacyProtocolModel = SZJSONObject()

    companion object {
        // Set true in onResume and false in onPause; it lives in the companion so other code can
        // read it without an instance.
        var isForeground = false
        val MESSAGE_RECEIVED_ACTION = "com.jalnenix.shanzhen.MESSAGE_RECEIVED_ACTION"
        val KEY_TITLE = "title"
        val KEY_MESSAGE = "message"
        val KEY_EXTRAS = "extras"
        // Request code for the launch screen; onActivityResult matches it to decide whether to
        // open the guide page.
        val LAUNCH_REQUEST_RESULT_CODE = 9999
        val ASK_REQUEST_CODE = 2001
    }

    /**
     * The receiver is registered before any request starts and the layout is set before
     * setupContentPage looks up views. Requests run through SZNetwork.start, and their results
     * arrive in callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szmain)
        registerMessageReceiver()

        requestProtocolService("P0001")
        launchPageDispatch()
        setupContentPage()
        requestRefreshTokenService()
    }

    /**
     * Index 1 is the goods fragment, the second one added in setupContentPage.
     */
    override fun gotoCheckupPage() {
        mViewPager!!.currentItem = 1
        mTabLayout!!.currentTab = 1
    }

    /**
     * Index 2 is the second hybrid fragment, added third in setupContentPage.
     */
    override fun gotoDoctorPage() {
        mViewPager!!.currentItem = 2
        mTabLayout!!.currentTab = 2
    }

    private fun setupContentPage() {
        val homeFragment = SZHybridFragment()
        val homeBundle = Bundle()
        // The hybrid fragment gets its page address from the "h5URL" argument, so the bundle is
        // attached before the fragment goes to the adapter.
        homeBundle.putString("h5URL", "https://apiapp.shanzhen.com/app/home")
        homeFragment.arguments = homeBundle
        mFragments.add(homeFragment)

        val goodsFragment= SZGoodsFragment()
        mFragments.add(goodsFragment)

        val doctorFragment = SZHybridFragment()
        val doctorBundle = Bundle()
        doctorBundle.putString("h5URL", "https://apiapp.shanzhen.com/app/service/course_list")
        doctorFragment.arguments = doctorBundle
        mFragments.add(doctorFragment)

        val accountFragment = SZAccountFragment()
        mFragments.add(accountFragment)

        // One tab entity per title, pairing that title with the selected and unselected icons at
        // the same index.
        for (i in mTitles.indices) {
            val title = mTitles[i]
            val selectIconId = mIconSelectIds[i]
            val unSelectIconId = mIconUnselectIds[i]
            mTabEntities.add(TabEntity(title, selectIconId, unSelectIconId))
        }

        // Views are found through the window's decor view, which needs setContentView to have run
        // in onCreate.
        mDecorView = window.decorView
        mViewPager = SZViewFindUtils.find<SZNoScrollViewPager>(mDecorView, R.id.viewpager)
        mViewPager!!.adapter = SZMainAdapter(supportFragmentManager, mFragments)
        mViewPager!!.setNoScroll(true)
        mTabLayout = SZViewFindUtils.find<CommonTabLayout>(mDecorView, R.id.tabLayout)
        // setupTabLayout uses both mViewPager and mTabLayout, so it must run after both are
        // assigned.
        setupTabLayout()
    }

    private fun setupTabLayout() {
        mTabLayout!!.setTabData(mTabEntities)
        // Tab taps move the pager and page changes move the tab bar, keeping the two in step in
        // both directions; reselecting a tab does nothing.
        mTabLayout!!.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                mViewPager!!.currentItem = position
            }

            override fun onTabReselect(position: Int) {
            }
        })

        mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                mTabLayout!!.currentTab = position
            }
        })

        mViewPager!!.currentItem = 0
    }

    internal fun setupLawAlertView() {
        // Chooses at most one dialog. Status 0 shows the authorize warning. Status 2 with a stored
        // service version that differs from the fetched one shows the service update dialog.
        // Otherwise, status 2 with a differing privacy version shows the privacy update dialog. In
        // any other case the config is requested. Example: status 2, service "3" stored and
        // fetched, privacy "1" stored and "2" fetched, gives the privacy dialog and no config
        // request.
        if (SZDataManagerUtil.getInstance().userProtocolStatus == 0) {
            // 严重警告
            val lawAlertView = SZLawAlertWidget(this).builder(
                    serviceProtocolModel.getString("authorizeWarnTitle"),
                    serviceProtocolModel.getString("authorizeWarnContent"))

            lawAlertView.setDisagreeButton(
                    View.OnClickListener {
                        lawAlertView.dismiss()
                        // Declining clears the session; the config request is not made on this
                        // path.
                        SZDataManagerUtil.getInstance().removeSession()
                        Toast.makeText(this, "需要获得同意才可继续使用善诊提供的服务", Toast.LENGTH_SHORT).show()

                    }
            ).setAgreeButton(
                    View.OnClickListener {
                        lawAlertView.dismiss()
                        // Agreeing stores both fetched versions, so on the next run the version
                        // comparisons match and no update dialog shows. userProtocolStatus is not
                        // changed here.
                        SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                        SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                    }
            ).show()
        } else {
            if (!SZDataManagerUtil.getInstance().serviceProtocolVersion.equals(serviceProtocolModel.getString("protocolVersion")) &&
                    SZDataManagerUtil.getInstance().userProtocolStatus == 2) {
                // 更新提示
                val lawAlertView = SZLawAlertWidget(this).builder(
                        serviceProtocolModel.getString("updateWarnTitle"),
                        serviceProtocolModel.getString("updateWarnContent"))

                lawAlertView.setDisagreeButton(
                        View.OnClickListener {
                            lawAlertView.dismiss()
                            SZDataManagerUtil.getInstance().removeSession()
                            Toast.makeText(this, "需要获得同意才可继续使用善诊提供的服务", Toast.LENGTH_SHORT).show()
                        }
                ).setAgreeButton(
                        View.OnClickListener {
                            lawAlertView.dismiss()
                            SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                            SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                        }
                ).show()
                // Returning here keeps the privacy check and the config request from running while
                // a dialog is shown.
                return
            }
            if (!SZDataManagerUtil.getInstance().privacyProtocolVersion.equals(privacyProtocolModel.getString("protocolVersion")) &&
                    SZDataManagerUtil.getInstance().userProtocolStatus == 2) {
                // 隐私协议更新提示
                val lawAlertView = SZLawAlertWidget(this).builder(
                        privacyProtocolModel.getString("updateWarnTitle"),
                        privacyProtocolModel.getString("updateWarnContent"))

                lawAlertView.setDisagreeButton(
                        View.OnClickListener {
                            lawAlertView.dismiss()
                            SZDataManagerUtil.getInstance().removeSession()
                            Toast.makeText(this, "需要获得同意才可继续使用善诊提供的服务", Toast.LENGTH_SHORT).show()
                        }
                ).setAgreeButton(
                        View.OnClickListener {
                            lawAlertView.dismiss()
                            SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                            SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                        }
                ).show()
                return
            }
            // Reached only when no dialog was shown.
            requestConfigService()
        }

    }

    override fun onResume() {
        isForeground = true
        super.onResume()
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    /**
     * Unregisters the receiver registered in onCreate, if there is one.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (null != mMessageReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver!!)
        }
        EventBus.getDefault().unregister(this)
    }

    /**
     * 注册消息接收者
     */
    fun registerMessageReceiver() {
        mMessageReceiver = MessageReceiver()
        val filter = IntentFilter()
        // The filter gets the highest priority constant before the message action is added.
        filter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
        filter.addAction(MESSAGE_RECEIVED_ACTION)
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver!!, filter)
    }

    private fun launchPageDispatch() {
        // Started for a result so that its return reaches onActivityResult under
        // LAUNCH_REQUEST_RESULT_CODE.
        SZLaunchUtil.launchActivityForResult(this, SZLaunchActivity::class.java, LAUNCH_REQUEST_RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The launch screen returning, with any result code, opens the guide unless the data
        // manager marks it hidden. Other request codes carrying data are passed to the fragment of
        // the current page.
        if (requestCode == LAUNCH_REQUEST_RESULT_CODE) {
            if (!SZDataManagerUtil.getInstance().isHideGuidePage()) {
                SZLaunchUtil.launchActivity(this, SZGuideActivity::class.java)
            }
        } else if (data != null) {
            // After a recreation the page shown is the fragment the manager restored under the pager's tag.
            val page = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:${mViewPager!!.currentItem}")
            (page ?: mFragments.get(mViewPager!!.currentItem)).onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Time of the last back press that showed the hint; it starts at 0, so the first press always
     * shows the hint.
     */
    private var exitTime: Long = 0
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // Example: a press at 10000 ms shows the hint and stores 10000. A press at 11500 is
            // only 1500 later, so the app finishes and the process exits. A press at 12500 instead
            // would show the hint again.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(applicationContext, "再按一次退出善诊", Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            } else {
                finish()
                System.exit(0)
            }
            // The back key is consumed in both branches, so the default back handling never runs
            // for it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 协议接口
     */
    fun requestProtocolService(code: String) {
        // Protocol requests send content type 1 with the protocol code and suppress the error
        // alert and the loading view.
        val commonRequest = SZCommonRequest()
        commonRequest.contentType = 1
        commonRequest.protocolCode = code
        val commonBean = SZCommonBean()
        commonBean.ifNeedErrorAlert = false
        commonBean.ifNeedLoadingView = false
        commonBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.protocol, this, commonBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse
                when (code) {
                    "P0001" -> {
                        serviceProtocolModel = response.resultJsonObject
                        // A stored version of "0" means none has been saved yet. The first fetch
                        // seeds it with the current version, so no update dialog appears on a
                        // first run.
                        if (SZDataManagerUtil.getInstance().serviceProtocolVersion == "0") {
                            SZDataManagerUtil.getInstance().serviceProtocolVersion = serviceProtocolModel.getString("protocolVersion")
                        }
                        // The privacy request is chained from the service response, so both models
                        // are set before setupLawAlertView runs.
                        requestProtocolService("P0008")
                    }
                    "P0008" -> {
                        privacyProtocolModel = response.resultJsonObject
                        if (SZDataManagerUtil.getInstance().privacyProtocolVersion == "0") {
                            SZDataManagerUtil.getInstance().privacyProtocolVersion = privacyProtocolModel.getString("protocolVersion")
                        }
                        // When both versions differ and the status is 2, the status is reset to 0,
                        // so the full authorize warning shows instead of a single update dialog.
                        // Example: stored "1"/"1" and fetched "2"/"2" set the status to 0.
                        if (!SZDataManagerUtil.getInstance().serviceProtocolVersion.equals(serviceProtocolModel.getString("protocolVersion")) &&
                                !SZDataManagerUtil.getInstance().privacyProtocolVersion.equals(privacyProtocolModel.getString("protocolVersion"))) {
                            if (SZDataManagerUtil.getInstance().userProtocolStatus == 2) {
                                SZDataManagerUtil.getInstance().userProtocolStatus = 0
                            }
                        }

                        setupLawAlertView()
                    }
                }
            }

            /**
             * A failure of either protocol request is ignored. setupLawAlertView and the config
             * request then do not run for this launch.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()
    }

    /**
     * refreshToken接口
     */
    private fun requestRefreshTokenService() {
        val sessionTimestamp = SZDataManagerUtil.getInstance().sessionTimestamp
        // A refresh runs only with a non-empty session, a timestamp other than "0", and a stamp
        // more than 10 days old (864000 s). Example: stamp 1000000 and now 1900000 give 1864000 <
        // 1900000, so it refreshes. toLong throws if the stored stamp is not numeric.
        if (SZDataManagerUtil.getInstance().session.isNotEmpty() && sessionTimestamp != "0" && sessionTimestamp.toLong() + 10*24*3600 < SZDateUtil.getCurrentTimeSeconds().toLong()) {
            val commonRequest = SZCommonRequest()
            val commonBean = SZCommonBean()
            commonBean.ifNeedLoadingView = false
            commonBean.ifNeedErrorAlert = false

            commonBean.commonRequest = commonRequest
            object : SZNetwork(SZCommonServiceEnum.refreshToken, this, commonBean) {
                override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                    val response = result as SZResponse
                    // Only the user id and token come from the "REFRESH_TOKEN_D" object; the
                    // mobile, member code, VIP and doctor flags are carried over from the data
                    // manager. The stamp is then reset to the current time.
                    val resMap = response.resultJsonObject.getJSONObject("REFRESH_TOKEN_D")
                    SZDataManagerUtil.getInstance().setSession(SZDataManagerUtil.getInstance().maskMobile, resMap.getString("szUserId"), resMap.getString("szUserToken"), SZDataManagerUtil.getInstance().memberCode, SZDataManagerUtil.getInstance().isVip, SZDataManagerUtil.getInstance().isDoctor)
                    SZDataManagerUtil.getInstance().sessionTimestamp = SZDateUtil.getCurrentTimeSeconds()
                }
                override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                    // Any failed refresh clears the session.
                    SZDataManagerUtil.getInstance().removeSession()
                }
            }.start()
        }
    }

    /**
     * AllenApp升级模块使用
     */
    internal fun appUpdate(obj: SZJSONObject) {
        // All four fields are read as strings; versionCode.toInt() throws if it is not an integer.
        val versionCode = obj.getString("versionCode")
        obj.getString("appVersion")
        val updateLog = obj.getString("updateLog")
        val updateURL = obj.getString("updateUrl")

        // The update dialog is only started when the installed version code is lower than the
        // server's. It shows the update log and downloads from the given URL.
        if (SZDeviceUtil.appVersionCode < versionCode.toInt()) {
            AllenVersionChecker
                    .getInstance()
                    .downloadOnly(
                            UIData.create().setTitle("更新提示").setContent(updateLog).setDownloadUrl(updateURL)
                    )
                    .executeMission(this)
        }
    }

    /**
     * config配置接口
     */
    private fun requestConfigService() {
        val commonBean = SZCommonBean()
        commonBean.ifNeedLoadingView = false
        commonBean.ifNeedErrorAlert = false
        // Unlike the other requests, no commonRequest is attached to this bean.
        object : SZNetwork(SZCommonServiceEnum.config, this, commonBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse

                // appUpdate runs before the review flag is stored, so an exception in appUpdate
                // would skip setIsReviewed.
                val androidMap = response.resultJsonObject.getJSONObject("android")
                appUpdate(androidMap)
                SZDataManagerUtil.getInstance().setIsReviewed(androidMap.getString("isReviewed"))
            }
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }
        }.start()
    }

    /**
     * 消息接收者
     */
    class MessageReceiver : BroadcastReceiver() {
        /**
         * Acts only on MESSAGE_RECEIVED_ACTION. It reads the message and parses the extras as JSON
         * to get "pageId". A missing extra or bad JSON throws inside the try and is caught there.
         */
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION == intent.action) {
                    val message = intent.getStringExtra(KEY_MESSAGE)
                    val extras = intent.getStringExtra(KEY_EXTRAS)

                    val extraJsonObject = JSONObject(extras)
                    val pageId = extraJsonObject.getString("pageId")

                }
            } catch (e: Exception) {

            }
        }
    }
}
