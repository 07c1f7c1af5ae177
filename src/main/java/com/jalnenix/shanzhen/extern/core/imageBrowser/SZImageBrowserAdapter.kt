/*
 * Feeds the image browser pager one fragment per path, creating a new SZImageBrowserFragment on
 * each request and adding it to fragmentList.
 */
package com.jalnenix.shanzhen.extern.core.imageBrowser

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class SZImageBrowserAdapter(fm: FragmentManager, var imageArray: ArrayList<String>) : FragmentStatePagerAdapter(fm) {

    private val fragmentList = ArrayList<Fragment>()

    /**
     * Reads the list's current size, so removals from the shared list change the count.
     */
    override fun getCount(): Int = imageArray.size

    override fun getItem(position: Int): Fragment? {
        val mFragment = SZImageBrowserFragment.newInstance(imageArray[position])
        fragmentList.add(mFragment)
        return if (position >= fragmentList.size) null else fragmentList[position]
    }
}
