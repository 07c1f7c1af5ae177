package com.jalnenix.shanzhen.view.main.account.doctorCenter

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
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
import com.jalnenix.shanzhen.view.main.SZMainAdapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZChannelEvent
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZInsuranceChannelFragment
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZReportChannelFragment
import com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment.SZWenDaChannelFragment
import ezy.ui.view.BadgeButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

/**
 * Doctor center: the report, insurance and question channels in tabs, with the counts each
 * channel posts (SZChannelEvent) in the header, and the inbox behind the toolbar's right bar,
 * whose badge shows the unread count of the doctorBadge service.
 */
class SZDoctorCenterActivity : SZBaseActivity() {

    /**
     * Tab order follows the pageNo each channel posts: 0 report, 1 insurance, 2 questions.
     */
    private val mTitles = arrayOf("报告解读", "保险报告", "问答")
    private val mIconUnselectIds = intArrayOf(R.mipmap.btn_report_normal, R.mipmap.btn_checkup_normal, R.mipmap.btn_doctor_normal)
    private val mIconSelectIds = intArrayOf(R.mipmap.btn_report_selected, R.mipmap.btn_checkup_selected, R.mipmap.btn_doctor_selected)
    private val mTabEntities = ArrayList<CustomTabEntity>()

    private val reportChannelFragment = SZReportChannelFragment()
    private val insuranceChannelFragment = SZInsuranceChannelFragment()
    private val wenDaChannelFragment = SZWenDaChannelFragment()
    private val mFragments = arrayListOf<Fragment>(reportChannelFragment, insuranceChannelFragment, wenDaChannelFragment)

    /**
     * Last counts posted per pageNo; null until that channel has answered.
     */
    private val totalCounts = arrayOfNulls<Int>(3)
    private val monthCounts = arrayOfNulls<Int>(3)

    private lateinit var mTabLayout: CommonTabLayout
    private lateinit var mViewPager: ViewPager
    private lateinit var totalTextView: TextView
    private lateinit var monthTextView: TextView
    private lateinit var toolbarTitleView: TextView
    private var inboxButton: BadgeButton? = null

    /**
     * The question channel does not load by itself; it is loaded once its view exists.
     */
    private var isWenDaLoaded = false

    companion object {
        val INBOX_REQUEST_CODE = SZDoctorInboxActivity.MESSAGE_REQUEST_RESULT_CODE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szdoctor_center)
        EventBus.getDefault().register(this)

        totalTextView = findViewById<TextView>(R.id.total_textView)
        monthTextView = findViewById<TextView>(R.id.month_textView)

        for (i in mTitles.indices) {
            mTabEntities.add(TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]))
        }

        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f === wenDaChannelFragment && !isWenDaLoaded) {
                    isWenDaLoaded = true
                    wenDaChannelFragment.onRefresh()
                }
            }
        }, false)

        mViewPager = findViewById<ViewPager>(R.id.doctorCenter_viewpager)
        // All three channels stay alive so each posts its counts.
        mViewPager.offscreenPageLimit = 2
        mViewPager.adapter = SZMainAdapter(supportFragmentManager, mFragments)
        mTabLayout = findViewById<CommonTabLayout>(R.id.doctorCenter_tabLayout)
        setupTabLayout()
        showCounts(0)
    }

    override fun onResume() {
        super.onResume()
        // Also runs on return from the inbox, where messages may have been read.
        requestDoctorBadgeService()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitleView.text = "医生中心"

        val rightButton = toolbar.findViewById<BadgeButton>(R.id.right_bar)
        rightButton.text = "消息"
        rightButton.visibility = View.VISIBLE
        rightButton.setOnClickListener {
            SZLaunchUtil.launchActivityForResult(this, SZDoctorInboxActivity::class.java, INBOX_REQUEST_CODE)
        }
        inboxButton = rightButton

        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupTabLayout() {
        mTabLayout.setTabData(mTabEntities)
        mTabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                mViewPager.currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }
        })

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                mTabLayout.currentTab = position
                showCounts(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
        })

        mViewPager.currentItem = 0
    }

    /**
     * Every channel posts its counts on each page it loads, also while its tab is not shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelEvent(event: SZChannelEvent) {
        if (event.pageNo < 0 || event.pageNo >= mTitles.size) {
            return
        }
        totalCounts[event.pageNo] = event.totalCount
        monthCounts[event.pageNo] = event.monthCount
        if (event.pageNo == mViewPager.currentItem) {
            showCounts(event.pageNo)
        }
    }

    private fun showCounts(pageNo: Int) {
        val total = totalCounts[pageNo]?.toString() ?: "-"
        val month = monthCounts[pageNo]?.toString() ?: "-"
        if (pageNo == 2) {
            totalTextView.text = "问答总数 " + total
            monthTextView.text = "已解答 " + month
        } else {
            totalTextView.text = "报告总数 " + total
            monthTextView.text = "本月已读 " + month
        }
    }

    private fun requestDoctorBadgeService() {
        val bean = SZCommonBean()
        bean.ifNeedErrorAlert = false
        bean.ifNeedLoadingView = false
        bean.commonRequest = SZCommonRequest()

        object : SZNetwork(SZCommonServiceEnum.doctorBadge, this, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                result as SZResponse
                val unreadCount = result.resultJsonObject?.getInt("unreadCount") ?: 0
                // No badge without unread messages.
                inboxButton?.setBadgeText(if (unreadCount <= 0) null else if (unreadCount > 99) "99+" else unreadCount.toString())
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    /**
     * The channels start their children from this activity, so their results arrive here:
     * a report or insurance child (1002) reloads the channel it came from, a question child
     * (1003) reloads the questions.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A channel whose view is gone (not shown by this pager) has nothing to reload.
        if (requestCode == SZReportChannelFragment.AUDIO_REQUEST_CODE) {
            if (mViewPager.currentItem == 1) {
                if (insuranceChannelFragment.view != null) insuranceChannelFragment.onRefresh()
            } else {
                if (reportChannelFragment.view != null) reportChannelFragment.onRefresh()
            }
        } else if (requestCode == SZWenDaChannelFragment.WENDA_REQUEST_RESULT_CODE) {
            if (wenDaChannelFragment.view != null) wenDaChannelFragment.onRefresh()
        }
    }
}
