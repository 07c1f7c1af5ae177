package com.jalnenix.shanzhen.view.extern.guide

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil

/**
 * Guide pages shown after the splash until the user has entered once: "进入" marks the guide as
 * seen and goes back to the main screen. Back leaves it unseen, so it shows again next start.
 */
class SZGuideActivity : AppCompatActivity() {

    private val mPageTitles = arrayOf("预约体检", "在线问诊", "医生解读报告")
    private val mPageTexts = arrayOf("精选体检套餐，在线预约", "描述病情，医生在线解答", "体检报告，医生语音解读")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szguide)

        val viewPager = findViewById<ViewPager>(R.id.guide_viewpager)
        viewPager.adapter = SZGuidePagerAdapter()

        val enterButton = findViewById<Button>(R.id.enter_button)
        enterButton.setOnClickListener {
            SZDataManagerUtil.getInstance().hideGuidePage()
            finish()
        }
    }

    private inner class SZGuidePagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return mPageTitles.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = layoutInflater.inflate(R.layout.page_szguide, container, false)
            page.findViewById<TextView>(R.id.title_textView).text = mPageTitles[position]
            page.findViewById<TextView>(R.id.content_textView).text = mPageTexts[position]
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
