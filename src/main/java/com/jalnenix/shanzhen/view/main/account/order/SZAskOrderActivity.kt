/*
 * Shows a static layout under a customised toolbar: the onCreateCustomToolBar override inflates a
 * button layout into the toolbar, sets a fixed title, hides the right-hand badge button and makes
 * the navigation icon close the screen.
 */
package com.jalnenix.shanzhen.view.main.account.order

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity

import ezy.ui.view.BadgeButton

class SZAskOrderActivity : SZBaseActivity(){

    private lateinit var toolbarTitleView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szask_order)
    }

    override fun onCreateCustomToolBar(toolbar:Toolbar){
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        // The title view and right button looked up below belong to this inflated layout, so it
        // must be inflated before either lookup.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        toolbarTitleView.text = "问诊订单"

        val rightButton = toolbar.findViewById<View>(R.id.right_bar) as BadgeButton
        rightButton.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener { finish() }
    }
}
