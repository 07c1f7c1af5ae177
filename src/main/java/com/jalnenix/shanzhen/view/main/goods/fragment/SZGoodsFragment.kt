/*
 * Shows a three-page goods screen: a ViewPager of three list fragments kept in step with a
 * CommonTabLayout, and a network request that fills the page being shown. initView builds the
 * pages and tab entries once, attaches the pager adapter, and then setupTabLayout links tab
 * selection and pager selection in both directions. Every selection, from a tab tap or a swipe,
 * goes through showCurrentGoodsPage, which fetches the checkup goods. The response carries all
 * three lists, but only the selected page's adapter is refreshed. A page's index in mFragments is
 * the same index used by mTitles, the tab entities and the when branches.
 */
package com.jalnenix.shanzhen.view.main.goods.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout
import com.jalnenix.shanzhen.extern.widget.tabLayout.entity.TabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.CustomTabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.OnTabSelectListener
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZCheckupGoodsResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork

class SZGoodsFragment : Fragment() {

    private var mContentView: View? = null

    private var mViewPager: ViewPager? = null

    private val mFragments = ArrayList<Fragment>()
    private val mTitles = arrayOf("老年人", "年轻人", "公立医院")

    private var mTabLayout: CommonTabLayout? = null
    /**
     * Read in parallel with mTitles. The loop in initView runs over mTitles.size, so only the
     * first three entries of this array and of mIconSelectIds are used.
     */
    private val mIconUnselectIds = intArrayOf(
        R.mipmap.btn_home_normal,
        R.mipmap.btn_checkup_normal,
        R.mipmap.btn_report_normal,
        R.mipmap.btn_account_normal
    )

    private val mIconSelectIds = intArrayOf(
        R.mipmap.btn_home_selected,
        R.mipmap.btn_checkup_selected,
        R.mipmap.btn_report_selected,
        R.mipmap.btn_account_selected
    )
    /**
     * Filled in initView with one entry per title, in title order, before setTabData hands the
     * list to the tab layout.
     */
    private val mTabEntities = ArrayList<CustomTabEntity>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Later calls return the cached view, so initView runs once per instance. Running it again
        // would append a second set of pages and tab entries and break the index-to-page mapping.
        if (this.mContentView == null) {
            this.initView(inflater, container)
        }

        return this.mContentView
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.mContentView = inflater.inflate(R.layout.fragment_szgoods, container, false)

        // This order must match mTitles and the when branches in requestCheckupGoodsService, which
        // cast mFragments[pageNo] to a fixed type per index. After the activity is recreated the
        // pager shows the pages its fragment manager restored, so the list takes those.
        val fragmentManager = this.activity!!.supportFragmentManager
        this.mFragments.add(fragmentManager.fragments.filterIsInstance<SZOldGoodsFragment>().firstOrNull() ?: SZOldGoodsFragment())
        this.mFragments.add(fragmentManager.fragments.filterIsInstance<SZYoungGoodsFragment>().firstOrNull() ?: SZYoungGoodsFragment())
        this.mFragments.add(fragmentManager.fragments.filterIsInstance<SZHospitalGoodsFragment>().firstOrNull() ?: SZHospitalGoodsFragment())

        val tabLength = this.mTitles.size
        for (index in 0 until tabLength) {
            this.mTabEntities.add(
                TabEntity(this.mTitles[index], this.mIconSelectIds[index], this.mIconUnselectIds[index]))
        }

        this.mViewPager = this.mContentView!!.findViewById(R.id.goods_viewpager) as ViewPager
        // Uses the activity's fragment manager, the same one searched above for restored pages.
        this.mViewPager!!.adapter = SZGoodsPagerAdapter(fragmentManager)

        this.mTabLayout = this.mContentView!!.findViewById(R.id.goods_tabLayout) as CommonTabLayout

        setupTabLayout()

        // Requests data for page 0, the page that is shown first.
        showCurrentGoodsPage(0)
    }

    private fun setupTabLayout() {
        this.mTabLayout!!.setTabData(this.mTabEntities)
        this.mTabLayout!!.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // The tab moves the pager here, and the pager moves the tab in onPageSelected, so
                // both widgets show the same index whichever one the user touches.
                mViewPager!!.currentItem = position
                showCurrentGoodsPage(position)
            }

            override fun onTabReselect(position: Int) {

            }
        })

        this.mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                mTabLayout!!.currentTab = position
                showCurrentGoodsPage(position)
            }
        })

        this.mViewPager!!.currentItem = 0
    }

    /**
     * The stored lists are not checked before a request is made, so every visit to a page costs a
     * new request.
     */
    private fun showCurrentGoodsPage(pageNo: Int) {
        requestCheckupGoodsService(pageNo)
    }

    /**
     * These hold the latest server lists for the three pages. Each success overwrites all three,
     * even though only one page is refreshed with them.
     */
    var oldGoodsArray = ArrayList<SZCheckupGoodsResponse.CheckupGoodItem>()
    var youngGoodsArray = ArrayList<SZCheckupGoodsResponse.CheckupGoodItem>()
    var hospitalGoodsArray = ArrayList<SZCheckupGoodsResponse.CheckupGoodItem>()
    /**
     * The callback captures pageNo, so the response goes to the page that was selected when the
     * request started, even if the user has since moved on.
     */
    private fun requestCheckupGoodsService(pageNo: Int) {
        val commonRequest = SZCommonRequest()

        val commonBean = SZCommonBean()
        commonBean.ifNeedLoadingView = false
        commonBean.commonRequest = commonRequest

        object : SZNetwork(SZCommonServiceEnum.checkupGoods, this.context, commonBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                // The cast assumes that the checkupGoods service returns an
                // SZCheckupGoodsResponse; any other type throws ClassCastException here.
                val response: SZCheckupGoodsResponse = result as SZCheckupGoodsResponse

                oldGoodsArray = response.data.goods1
                youngGoodsArray = response.data.goods2
                hospitalGoodsArray = response.data.goods3

                // Only the page that asked for the data gets its list refreshed
                when (pageNo) {
                    0-> {
                        // An empty list returns without touching the adapter, so the page keeps
                        // what it showed before. For example, a page showing five items still
                        // shows five when the server sends none.
                        if (oldGoodsArray.isEmpty()) {
                            return
                        }

                        val fragment = mFragments[pageNo] as SZOldGoodsFragment
                        // mAdapter is created in the child's initView, so it stays null until that
                        // page's view has been created. In that case this response is not shown on
                        // the page.
                        if (fragment.mAdapter != null) {
                            fragment.mAdapter!!.dataArray = oldGoodsArray
                            fragment.mAdapter!!.notifyDataSetChanged()
                        }
                    }
                    1-> {
                        if (youngGoodsArray.isEmpty()) {
                            return
                        }

                        val fragment = mFragments[pageNo] as SZYoungGoodsFragment
                        if (fragment.mAdapter != null) {
                            fragment.mAdapter!!.dataArray = youngGoodsArray
                            fragment.mAdapter!!.notifyDataSetChanged()
                        }
                    }
                    2-> {
                        if (hospitalGoodsArray.isEmpty()) {
                            return
                        }

                        val fragment = mFragments[pageNo] as SZHospitalGoodsFragment
                        if (fragment.mAdapter != null) {
                            fragment.mAdapter!!.dataArray = hospitalGoodsArray
                            fragment.mAdapter!!.notifyDataSetChanged()
                        }
                    }
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }
        }.start()
    }

    /**
     * Pages come from mFragments by position. FragmentPagerAdapter calls getItem only when its
     * fragment manager holds no fragment for that position; otherwise it reattaches the existing
     * one.
     */
    private inner class SZGoodsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return mFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mTitles.get(position)
        }

        override fun getItem(position: Int): Fragment {
            return mFragments.get(position)
        }
    }
}
