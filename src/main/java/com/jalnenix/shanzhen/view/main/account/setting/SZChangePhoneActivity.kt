/*
 * Shows the user's masked mobile number and a button that opens SZOldPhoneActivity for a result.
 * When that activity returns BACK_RESULT_OK, this screen passes the same result code to its own
 * caller and closes, so a chain of screens can close together. The toolbar gets a custom title, a
 * hidden right button and a back arrow that finishes the activity.
 */
package com.jalnenix.shanzhen.view.main.account.setting

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil

import ezy.ui.view.BadgeButton

class SZChangePhoneActivity : SZBaseActivity() {

    private lateinit var toolbarTitleView: TextView
    private lateinit var loginBtn : Button
    private lateinit var phoneTextView : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s_z_change_phone)

        phoneTextView = findViewById(R.id.phone_textView)
        val  dataManager: SZDataManagerUtil = SZDataManagerUtil.getInstance()
        // The number is read once in onCreate, so a change made elsewhere only shows after the
        // activity is recreated.
        phoneTextView.text =  dataManager.getMaskMobile()

        loginBtn = findViewById(R.id.login_button)
        loginBtn.setOnClickListener {
            SZLaunchUtil.launchActivityForResult(this@SZChangePhoneActivity, SZOldPhoneActivity::class.java, CODE.OLD_PHONE_REQUEST_CODE)
        }
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        // Inflating into the toolbar must come first so that toolbar_title and right_bar can be
        // found below.
        layoutInflater.inflate(R.layout.toobar_button, toolbar)

        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.text = "设置"
        val  rightBar : BadgeButton = toolbar.findViewById(R.id.right_bar)
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        rightBar.visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener{
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as a plain back press returning RESULT_CANCELED (0), leaves this
        // screen open.
        if(requestCode == CODE.OLD_PHONE_REQUEST_CODE) {
            if(resultCode == CODE.BACK_RESULT_OK) {
                setResult(CODE.BACK_RESULT_OK)
                finish()
            }
        }
    }

    companion object CODE {
        val OLD_PHONE_REQUEST_CODE: Int = 1001
        val BACK_RESULT_OK :  Int = 200
    }
}
