/*
 * Shows the detail text and push time of one message, both read as string extras from the
 * launching intent. The toolbar hook fills the toolbar with a fixed title, hides its right button
 * and makes the navigation action close the screen.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import ezy.ui.view.BadgeButton

class SZDoctorMessageActivity : SZBaseActivity() {

    companion object {
        private val TAG = "SZDoctorMessageActivity"
    }

    //消息id
    private var messageId: String? = null

    //消息详情显示
    private var detailTextView: TextView? = null
    private var timeTextView: TextView? = null

    private var toolbarTitleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szdoctor_message)
        // Stored from the same intent as the texts below.
        messageId = intent.getStringExtra("messageId")
        detailTextView = findViewById(R.id.detail_textView)
        // The !! holds because the lookup ran just above. A missing extra yields null, which the
        // TextView shows as empty text.
        detailTextView!!.text = intent.getStringExtra("messageDetail")
        timeTextView = findViewById(R.id.time_textView)
        timeTextView!!.text = intent.getStringExtra("pushTime")
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        // Inflates toolbar_button as children of the toolbar itself, so the toolbar_title and
        // right_bar lookups below find their views inside it.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView!!.text = "消息详情"

        val rightBarButton = toolbar.findViewById<BadgeButton>(R.id.right_bar)
        // INVISIBLE keeps the button's space in the toolbar layout, which GONE would not.
        rightBarButton!!.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener { finish() }
    }
}
