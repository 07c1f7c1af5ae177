/*
 * Shows the user's orders as two swipeable pages, checkup orders at index 0 and ask orders at
 * index 1, with a CommonTabLayout kept in step with a ViewPager. Selecting a page from either
 * control calls selectedCurrentPage, which tells the matching fragment to refresh. Fragments are
 * reused from the fragment manager after recreation so the refreshed instances are the ones on
 * screen. A returning result with CHECKUP_REQUEST_CODE refreshes the checkup page.
 */
package com.jalnenix.shanzhen.view.main.account.order

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.widget.tabLayout.CommonTabLayout
import com.jalnenix.shanzhen.extern.widget.tabLayout.entity.TabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.CustomTabEntity
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.OnTabSelectListener
import com.jalnenix.shanzhen.view.main.account.order.fragment.SZAskOrderFragment
import com.jalnenix.shanzhen.view.main.account.order.fragment.SZCheckupOrderFragment

import ezy.ui.view.BadgeButton

class SZOrderActivity : SZBaseActivity(){
    /**
     * List order defines page order and must match mTitles and the indices in selectedCurrentPage.
     */
    private val mFragments = ArrayList<Fragment>()
    private val mTitles = arrayOf("体检订单", "问诊订单")

    /**
     * Both icon arrays hold four entries, but onCreate reads only indices 0 and 1 because it loops
     * over mTitles.indices.
     */
    private val mIconUnselectIds = intArrayOf(R.mipmap.btn_home_normal, R.mipmap.btn_checkup_normal, R.mipmap.btn_report_normal, R.mipmap.btn_account_normal)
    private val mIconSelectIds = intArrayOf(R.mipmap.btn_home_selected, R.mipmap.btn_checkup_selected, R.mipmap.btn_report_selected, R.mipmap.btn_account_selected)
    private val mTabEntities = ArrayList<CustomTabEntity>()

    private lateinit var mTabLayout: CommonTabLayout
    private lateinit var mViewPager: ViewPager

    private lateinit var toolbarTitleView: TextView

    companion object  {
        val CHECKUP_REQUEST_CODE = 1001
    }

    /**
     * Kept as fields so selectedCurrentPage can refresh the same instances the pager adapter
     * returns. After the activity is recreated the pager shows the fragments its manager restored,
     * so onCreate takes those.
     */
    private lateinit var checkupOrderFragment: SZCheckupOrderFragment
    private lateinit var askOrderFragment: SZAskOrderFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szorder)
        // filterIsInstance picks a fragment the manager restored; on a first launch none exists,
        // so firstOrNull returns null and a new instance is made.
        checkupOrderFragment = supportFragmentManager.fragments.filterIsInstance<SZCheckupOrderFragment>().firstOrNull() ?: SZCheckupOrderFragment()
        askOrderFragment = supportFragmentManager.fragments.filterIsInstance<SZAskOrderFragment>().firstOrNull() ?: SZAskOrderFragment()

        mFragments.add(checkupOrderFragment)
        mFragments.add(askOrderFragment)

        // One tab entity per title: i = 0 pairs the first title with the first selected and
        // unselected icons, i = 1 the second.
        for (i in mTitles.indices) {
            mTabEntities.add(TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]))
        }

        mViewPager = findViewById(R.id.order_viewpager) as ViewPager
        // The adapter is attached before setupTabLayout so that its setCurrentItem(0) has pages to
        // select.
        mViewPager.setAdapter(SZPagerAdapter(supportFragmentManager))
        mTabLayout = findViewById(R.id.order_tabLayout) as CommonTabLayout
        setupTabLayout()

    }

    override fun onCreateCustomToolBar(toolbar:Toolbar){
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView.text = "我的订单"

        val rightButton = toolbar.findViewById<View>(R.id.right_bar) as BadgeButton
        rightButton.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupTabLayout(){
        mTabLayout.setTabData(mTabEntities)
        mTabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Moving the pager to a different page also fires onPageSelected below, which
                // calls selectedCurrentPage as well.
                mViewPager.setCurrentItem(position)
                selectedCurrentPage(position)
            }

            override fun onTabReselect(position: Int) {

            }
        })

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageSelected(position: Int) {
                // Keeps the tab strip highlighting the page reached by swiping.
                mTabLayout.setCurrentTab(position)
                selectedCurrentPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
        })

        mViewPager.setCurrentItem(0)
    }

    /**
     * Positions other than 0 and 1 match no branch and do nothing.
     */
    private fun selectedCurrentPage(position: Int){
        when(position) {
            0 -> checkupOrderFragment.onRefresh()
            1 -> askOrderFragment.onRefresh()
        }
    }

    private inner class SZPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            // Gives 2, one page per fragment, in step with mTitles used by getPageTitle.
            return mFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitles[position]
        }

        override fun getItem(position: Int): Fragment {
            // Returns the kept instance rather than a new one, so onRefresh calls reach the
            // fragment the pager displays.
            return mFragments[position]
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked; resultCode and data are ignored, so the checkup page
        // refreshes even when the launched screen was cancelled.
        if(requestCode == CHECKUP_REQUEST_CODE) {
            selectedCurrentPage(0)
        }
    }
}
