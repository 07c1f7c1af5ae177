/*
 * Shows the result screen after a third-party payment or a zero-amount submission. onCreate reads
 * the isFree and orderCode extras, titles the toolbar from isFree, and wires the next button to
 * return RESULT_OK and close with no animation. The title view is only assigned in
 * onCreateCustomToolBar, so that must run before onCreate sets the title. Back presses are
 * intercepted: one press shows a toast, and a second press within two seconds ends the process.
 */
package com.jalnenix.shanzhen.view.extern.pay

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity

/**
 *第三方支付完成/0元提交成功
 */
class SZPaySucceedActivity : SZBaseActivity() {

    private lateinit var toolbarTitleView: TextView
    private lateinit var nextBtn: Button
    //是否是0元提交反馈
    private var isFree : Boolean = false
    private var orderCode : String? = ""
    /**
     * Time in milliseconds of the last back press that showed the toast; starting at 0 makes the
     * first press always show it.
     */
    private var exitTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szpay_succeed)

        // Missing extras give isFree false, which picks the payment title, and orderCode null.
        isFree = intent.getBooleanExtra("isFree", false)
        orderCode = intent.getStringExtra("orderCode")
        if(isFree){
            toolbarTitleView.text = "提交成功"
        }else{
            toolbarTitleView.text = "支付成功"
        }
        nextBtn = findViewById(R.id.next_button)
        nextBtn.setOnClickListener(object : View.OnClickListener {
           override fun onClick(v : View) {
                // Returns the intent that started this screen, so the caller gets its own extras,
                // orderCode included, back with RESULT_OK.
                setResult(Activity.RESULT_OK, intent)
                finish()

                // Zero for both enter and exit animations, called right after finish, closes the
                // screen with no transition.
                overridePendingTransition(0x00, 0x00)
            }})
        this.setEnableGesture(false)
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
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.mipmap.ic_white)
    }
    override fun onKeyDown(keyCode : Int, event : KeyEvent) : Boolean {
        var result: Boolean = true
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_DOWN)) {
            // Example: presses at 10000 and 11500 ms are 1500 apart, so the second exits; at 10000
            // and 12500 the gap is 2500, so the toast shows again and the timer restarts.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(
                    applicationContext, "再按一次退出安康",
                    Toast.LENGTH_SHORT
                ).show()
                exitTime = System.currentTimeMillis()
            } else {
                finish()
                // Ends the whole process, not only this activity.
                System.exit(0)
            }
        } else {
            // Other keys, and back events that are not ACTION_DOWN, go to the default handling.
            result = super.onKeyDown(keyCode, event)
        }
        return result
    }
    class PayResultEvent(val orderCode : String , val source : String)
}
