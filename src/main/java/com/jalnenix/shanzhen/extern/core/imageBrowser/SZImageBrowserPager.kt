package com.jalnenix.shanzhen.extern.core.imageBrowser

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The image browser's pager. Its pages zoom their images with two fingers; a pinch that starts
 * while the pager is deciding on a swipe can make ViewPager throw, so that touch is not taken.
 */
class SZImageBrowserPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    constructor(context: Context) : this(context, null)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
