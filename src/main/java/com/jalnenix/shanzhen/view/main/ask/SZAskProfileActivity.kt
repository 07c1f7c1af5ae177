/*
 * Collects the sex and birth date of the person a question is about, then passes them on to
 * SZAskDoctorActivity. The question text and image paths arrive as intent extras, are kept in
 * fields, and are forwarded unchanged together with the two selected values. Submitting first
 * checks that both values are chosen. It then opens the doctor screen directly, or opens
 * SZLoginActivity first when the session is empty. A login result handled in onActivityResult
 * resumes the same forwarding. When the doctor screen returns RESULT_OK, this screen hands that
 * result and its data back to its own caller and closes.
 */
package com.jalnenix.shanzhen.view.main.ask

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZDateUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity
import java.util.ArrayList
import java.util.Calendar

class SZAskProfileActivity : SZBaseActivity() {

    companion object {
        /**
         * The two request codes let onActivityResult tell a result from the doctor screen apart
         * from a login result.
         */
        val DOCTOR_REQUEST_CODE = 1001
        val LOGIN_REQUEST_CODE = 1002
    }

    /**
     * Filled from the "images" extra in onCreate and only forwarded to the doctor screen, never
     * read here.
     */
    private var imagePathArray: ArrayList<String> = ArrayList<String>()

    private var question: String? = null
    lateinit private var sexTextView: TextView
    lateinit private var birthTextView: TextView
    lateinit private var submitBtn: Button
    lateinit private var toolbarTitleView: TextView

    lateinit private var sexBgView: View
    lateinit private var birthBgView: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_szask_profile)


        question = intent.getStringExtra("question")
        imagePathArray = intent.getStringArrayListExtra("images")

        sexTextView = findViewById<TextView>(R.id.sexVaule_textView)
        // A hint is not text, so the text stays empty until a choice is made, and the submit check
        // relies on that.
        sexTextView.hint = "请选择性别"

        sexBgView = findViewById<View>(R.id.bg1_view)
        sexBgView.setOnClickListener {
            // which is the index of the tapped item: 0 writes the first label and 1 writes the
            // second label into sexTextView.
            AlertDialog.Builder(this).setItems(arrayOf("男", "女")) {
                dialog, which ->
                when(which) {
                    0 -> sexTextView.text = "男"
                    1 -> sexTextView.text = "女"
                    else -> {

                    }
                }
            }.show()
        }

        birthTextView = findViewById<TextView>(R.id.birthVaule_textView)
        birthTextView.hint = "请选择出生日期"
        birthBgView = findViewById<View>(R.id.bg2_view)
        birthBgView.setOnClickListener {
            val defaultDate = Calendar.getInstance()
            val earliestDate = Calendar.getInstance()
            val latestDate = Calendar.getInstance()
            // Each Calendar starts at the current time; if the current year is Y, the default
            // becomes Y-30 and the earliest date becomes Y-120, both on today's month and day.
            defaultDate.set(defaultDate.get(Calendar.YEAR) - 30, defaultDate.get(Calendar.MONTH),
                    defaultDate.get(Calendar.DAY_OF_MONTH))
            // latestDate is today and serves as the upper bound, so a future birth date cannot
            // be picked.
            earliestDate.set(earliestDate.get(Calendar.YEAR) - 120, earliestDate.get(Calendar.MONTH),
                    earliestDate.get(Calendar.DAY_OF_MONTH))
            latestDate.set(latestDate.get(Calendar.YEAR), latestDate.get(Calendar.MONTH),
                    latestDate.get(Calendar.DAY_OF_MONTH))
            // Preselect 30 years ago; allow dates from 120 years ago up to today
            val pvTime = TimePickerBuilder(this, OnTimeSelectListener {
                date, v ->
                birthTextView.text = SZDateUtil.getFormatDate(date, "yyyy-MM-dd")
            }).setDate(defaultDate).setRangDate(earliestDate, latestDate).setSubmitText("确定").setCancelText("").
                    build()
            pvTime.show()
        }

        submitBtn = findViewById<Button>(R.id.submit_button)
        submitBtn.setOnClickListener {
            // Both checks test the shown text, so an unchosen field with only its hint is rejected
            // with a toast.
            if (sexTextView.text.length == 0) {
                Toast.makeText(applicationContext, "请选择性别", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (birthTextView.text.length == 0) {
                Toast.makeText(applicationContext, "请选择出生日期", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // An empty session string sends the user to login for a result, and the doctor screen
            // is then opened from onActivityResult instead of here.
            if (SZDataManagerUtil.getInstance().session.length == 0) {
                SZLaunchUtil.launchActivityForResult(this, SZLoginActivity::class.java, LOGIN_REQUEST_CODE)
            }
            else {
                val intent = Intent()
                intent?.putExtra("question", question)
                intent?.putStringArrayListExtra("images", imagePathArray)
                // sex and birth are sent as the displayed CharSequence, so the doctor screen gets
                // exactly the shown label and the yyyy-MM-dd date.
                intent?.putExtra("sex", sexTextView.text)
                intent?.putExtra("birth", birthTextView.text)
                intent.setClass(this, SZAskDoctorActivity::class.java)
                SZLaunchUtil.launchActivityForResult(this, intent, DOCTOR_REQUEST_CODE)
            }
        }
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitleView.text = "问诊人档案"

        // Back navigation asks for confirmation; only the positive button finishes, and the
        // negative button adds no action of its own.
        toolbar.setNavigationOnClickListener {
            SZAlertWidget(this)
                    .builder()
                    .setTitle("温馨提示")
                    .setMessage("确认放弃问诊服务？")
                    .setNegativeButton("取消") { dialog, which -> }
                    .setPositiveButton("放弃") { dialog, which -> finish() }
                    .show()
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
        if (requestCode == LOGIN_REQUEST_CODE) {
            // Builds the same extras as the submit button; any other login result leaves the user
            // on this screen.
            if (resultCode == SZLoginActivity.CODE.LOGIN_RESULT_CODE) {
                val intent = Intent()
                intent?.putExtra("question", question)
                intent?.putStringArrayListExtra("images", imagePathArray)
                intent?.putExtra("sex", sexTextView.text)
                intent?.putExtra("birth", birthTextView.text)
                intent.setClass(this, SZAskDoctorActivity::class.java)
                SZLaunchUtil.launchActivityForResult(this, intent, DOCTOR_REQUEST_CODE)
            }
        }else if(requestCode == DOCTOR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Forwarding data gives this screen's caller the doctor screen's result, and
                // overridePendingTransition(0, 0) right after finish removes the closing
                // animation.
                setResult(Activity.RESULT_OK, data)
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }
}
