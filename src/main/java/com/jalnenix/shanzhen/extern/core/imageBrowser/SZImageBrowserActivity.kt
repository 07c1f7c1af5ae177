/*
 * Displays the image paths from the "images" intent extra in a swipeable pager, starting at the
 * "tag" index, with a "current/total" title. When deletion is allowed, the right toolbar button
 * removes the shown path from the shared list, rebuilds the adapter, and then restores the title
 * and page after a delay. Back navigation, and deleting the last image, both return the remaining
 * list as the "images" result with RESULT_OK. onCreate dereferences rightBar and toolbarTitleView
 * with !!, so onCreateCustomToolBar must have set them first.
 */
package com.jalnenix.shanzhen.extern.core.imageBrowser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity

import ezy.ui.view.BadgeButton

class SZImageBrowserActivity : SZBaseActivity() {
    private var rightBar : BadgeButton? = null
    private var toolbarTitleView : TextView? = null
    /**
     * Replaced in onCreate by the intent's list. Deletions change this list, which is also given
     * to each adapter and returned to the caller.
     */
    private var imagePathArray : ArrayList<String>
    private var currentIndex = 0
    private var imageBrowserAdapter : SZImageBrowserAdapter? = null
    private var imageBrowserPager : SZImageBrowserPager? = null

    /**
     * Stays true unless the caller passes isDelete as false, which hides the delete button.
     */
    private var isDelete = true

    init {
        imagePathArray = ArrayList()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbar.setNavigationOnClickListener {
            val intent = Intent()
            intent.putStringArrayListExtra("images", imagePathArray)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        rightBar = toolbar.findViewById(R.id.right_bar) as BadgeButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szimage_browser)
        imagePathArray = intent.getStringArrayListExtra("images")
        currentIndex = intent.getIntExtra("tag", 0)

        if (intent.hasExtra("isDelete")) isDelete = intent.getBooleanExtra("isDelete", true)
        if (isDelete) {
            rightBar!!.visibility = View.VISIBLE
            rightBar!!.text = "删除"

            rightBar!!.setOnClickListener {
                currentIndex = imageBrowserPager!!.currentItem

                // Deleting the last page moves back one. With 3 images, removing index 2 leaves
                // currentIndex 1, shown as "2/2".
                if (currentIndex == imagePathArray.size - 1) currentIndex -= 1
                // Removes at the pager's current item rather than currentIndex, because
                // currentIndex may already have been moved back one.
                imagePathArray.removeAt(imageBrowserPager!!.currentItem)

                // A new adapter is set rather than updating the old one, so the pager rebuilds its
                // pages from the shortened list.
                imageBrowserAdapter = SZImageBrowserAdapter(supportFragmentManager, imagePathArray)
                imageBrowserPager!!.adapter = imageBrowserAdapter

                // The delay grows by 100 ms per remaining image, so 4 images wait 400 ms before
                // the title and page are set.
                Handler().postDelayed({
                    toolbarTitleView!!.text = "${currentIndex + 1}/${imagePathArray.size}"
                    imageBrowserPager!!.currentItem = currentIndex
                }, (imagePathArray.size * 100).toLong())

                // Once the list is empty, the browser closes and hands back the empty list.
                if (imagePathArray.size == 0) {
                    val intent = Intent()
                    intent.putStringArrayListExtra("images", imagePathArray)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        } else rightBar!!.visibility = View.INVISIBLE


        imageBrowserPager = findViewById(R.id.image_viewpager) as SZImageBrowserPager
        imageBrowserAdapter = SZImageBrowserAdapter(supportFragmentManager, imagePathArray)
        imageBrowserPager!!.adapter = imageBrowserAdapter
        imageBrowserPager!!.addOnPageChangeListener(MyOnPageChangeListener())
        // Allows that many pages to stay alive on each side of the current one, so no page is
        // dropped while swiping.
        imageBrowserPager!!.offscreenPageLimit = imagePathArray.size

        // The title is 1-based, so currentIndex 2 of 5 images shows "3/5".
        Handler().postDelayed({
            toolbarTitleView!!.text = "${currentIndex + 1}/${imagePathArray.size}"
            imageBrowserPager!!.currentItem = currentIndex
        }, (imagePathArray.size * 100).toLong())
    }

    inner class MyOnPageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

        override fun onPageSelected(position: Int) {
            imageBrowserPager!!.currentItem = position
            // Position is 0-based, so selecting position 0 of 3 images shows "1/3".
            toolbarTitleView!!.text = "${position + 1}/${imagePathArray.size}"
        }
    }
}
