/*
 * Feeds a ViewPager from a fragment list fixed at construction: the page count is the list size
 * and each position returns the fragment stored at that index.
 */
package com.jalnenix.shanzhen.view.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import java.util.ArrayList

/**
 *首页ViewPager适配器

 */
class SZMainAdapter : FragmentPagerAdapter {

    constructor(fragmentManager : FragmentManager, list : ArrayList<Fragment>) : super(fragmentManager) {

        this.list = list
    }

    private val list : ArrayList<Fragment>

    override fun getCount() : Int {
       return list.size
    }

    override fun getItem(position : Int) : Fragment {
        return list[position]
    }
}
