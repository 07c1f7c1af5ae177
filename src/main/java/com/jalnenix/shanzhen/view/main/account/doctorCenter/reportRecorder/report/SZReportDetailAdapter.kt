/*
 * Pager adapter backed by a mutable fragment list, whose size sets the page count.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class SZReportDetailAdapter(fm: FragmentManager, var fragmentList: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {

    // 获取FragmentList内的对应fragment
    override fun getItem(position: Int): Fragment? {
        // Positions past the end of the list yield null instead of throwing.
        return if (position >= fragmentList.size) null else fragmentList[position]
    }

    // 获取Fragment的数量
    override fun getCount(): Int {
        return fragmentList.size
    }
}
