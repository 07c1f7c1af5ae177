/*
 * Lets the user pick a doctor for a question passed in by the calling screen, then submits the
 * consultation order. onCreate reads the question, images, sex and birth from the intent and loads
 * the doctor list through the askDoctors request. The submit button stays hidden until that list
 * arrives, and a tapped row becomes the adapter's selectRow. Submitting sends askOrdered with the
 * chosen doctor's codes plus the stored extras, and the response decides whether the free success
 * screen or the pay screen opens. When either of those returns RESULT_OK, this screen hands the
 * same result and data to its caller and closes without animation.
 */
package com.jalnenix.shanzhen.view.main.ask

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAskDoctorResponse
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.extern.pay.SZPayActivity
import com.jalnenix.shanzhen.view.extern.pay.SZPaySucceedActivity
import com.jalnenix.shanzhen.view.main.ask.adapter.SZAskDoctorAdapter

import ezy.ui.view.BadgeButton

/***选择问诊医生***/
class SZAskDoctorActivity : SZBaseActivity(), AdapterView.OnItemClickListener {

    private var mListView: ListView? = null
    internal var mAdapter: SZAskDoctorAdapter? = null
    internal var submitBtn: Button? = null
    private var toolbarTitleView: TextView? = null
    /**
     * Replaced in onCreate by the "images" extra and later sent unchanged as the order's
     * imageFiles.
     */
    private var imagePathArray = ArrayList<String>()
    private var question: String? = ""
    private var sex: String? = ""
    private var birth: String? = ""

    companion object {
        /**
         * The two request codes tell onActivityResult which child screen has returned.
         */
        val PAY_REQUEST_CODE = 1001
        val PAY_SUCCEED_REQUEST_CODE = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szask_doctor)

        // The extras must be read before any request, because requestAskOrderedService copies
        // question, sex and birth into the order.
        question = intent.getStringExtra("question")
        imagePathArray = intent.getStringArrayListExtra("images")
        sex = intent.getStringExtra("sex")
        birth = intent.getStringExtra("birth")

        this.mListView = this.findViewById(R.id.content_listView) as ListView
        this.mListView!!.onItemClickListener = this
        this.mAdapter = SZAskDoctorAdapter(this)
        this.mListView!!.adapter = mAdapter

        this.submitBtn = this.findViewById(R.id.submit_button) as Button
        // An INVISIBLE button takes no taps, so an order cannot be submitted before onSucceeded
        // fills dataArray; if the list request fails, the button stays hidden.
        this.submitBtn!!.visibility = View.INVISIBLE
        this.submitBtn!!.setOnClickListener {
            requestAskOrderedService()
        }

        requestAskDoctorService()
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()

        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        this.toolbarTitleView = toolbar.findViewById(R.id.toolbar_title) as TextView
        this.toolbarTitleView!!.text = "选择向谁提问"
        var rightBar = toolbar.findViewById(R.id.right_bar) as BadgeButton
        rightBar.visibility = View.INVISIBLE
        // Leaving asks for confirmation first: only the "放弃" button finishes the screen, and "取消"
        // leaves it open.
        toolbar.setNavigationOnClickListener {
            SZAlertWidget(this)
                    .builder()
                    .setTitle("温馨提示")
                    .setMessage("确认放弃问诊服务？")
                    .setNegativeButton("取消") {_,_ ->}
                    .setPositiveButton("放弃") {_, _ ->
                        this.finish()
                    }
                    .show()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The tapped position is stored in the adapter and the list is redrawn so the row can show as
     * chosen; requestAskOrderedService later reads the same selectRow to find the doctor.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        mAdapter!!.selectRow = position
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Sends a request with no fields set, then on success gives the adapter the doctor list and
     * the isFree flag, shows the submit button and labels it "（免费）" when isFree is true. onFailed
     * does nothing, so the screen keeps an empty list.
     */
    private fun requestAskDoctorService() {
        var request = SZCommonRequest()
        var requestBean = SZCommonBean()
        requestBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.askDoctors, this, requestBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZAskDoctorResponse
                mAdapter!!.dataArray = response.doctorList
                mAdapter!!.isFree = response.isFree
                mAdapter!!.notifyDataSetChanged()
                submitBtn!!.visibility = View.VISIBLE
                if (response.isFree) {
                    submitBtn!!.text = "提交问诊（免费）"
                }
                else {
                    submitBtn!!.text = "提交问诊"
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
            }

        }.start()
    }

    /**
     * 提交问诊订单
     */
    private fun requestAskOrderedService() {
        // The order is built for whichever row selectRow holds at the moment of the tap.
        val item = mAdapter!!.dataArray[mAdapter!!.selectRow]

        val request = SZCommonRequest()
        request.questionContent = question
        // Only the exact string "男" maps to "M"; any other value, including null or an empty
        // string, is sent as "F".
        request.userGender = if ("男" == sex) "M" else "F"
        request.userBirthDay = birth
        request.doctorCode = item.doctorCode
        request.deptCode = item.deptCode
        request.institCode = item.institCode
        request.imageFiles = imagePathArray

        val requestBean = SZCommonBean()
        requestBean.commonRequest = request

        object : SZNetwork(SZCommonServiceEnum.askOrdered, this, requestBean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse
                // A needPay of 0 takes the free path, and any other value, such as 1, takes the
                // pay path.
                var needPay = response.resultJsonObject.getInt("needPay")

                if (needPay == 0) {
                    //免费服务
                    var orderCode = response.resultJsonObject.getString("orderCode")

                    val intent = Intent()
                    intent.putExtra("orderCode", orderCode)
                    // The success screen receives isFree = true, so it knows it was opened without
                    // a payment step.
                    intent.putExtra("isFree", true)
                    intent.setClass(this@SZAskDoctorActivity, SZPaySucceedActivity::class.java)
                    this@SZAskDoctorActivity.startActivityForResult(intent, PAY_SUCCEED_REQUEST_CODE)
                }
                else {
                    //付费咨询
                    var payOrderCode = response.resultJsonObject.getString("payOrderCode")
                    var orderCode = response.resultJsonObject.getString("orderCode")

                    val intent = Intent()
                    intent.putExtra("payOrderCode", payOrderCode)
                    intent.putExtra("orderCode", orderCode)
                    intent.setClass(this@SZAskDoctorActivity, SZPayActivity::class.java)
                    this@SZAskDoctorActivity.startActivityForResult(intent, PAY_REQUEST_CODE)
                }

            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

            }

        }.start()
    }


    /**
     * Both branches do the same thing and forward the child's data unchanged. A cancelled result
     * or any other request code leaves this screen open, so the user can choose again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PAY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            this@SZAskDoctorActivity.setResult(Activity.RESULT_OK, data)
            this@SZAskDoctorActivity.finish()
            // Called right after finish, overridePendingTransition(0, 0) turns off the exit
            // animation.
            this@SZAskDoctorActivity.overridePendingTransition(0, 0)
        }
        else if (requestCode == PAY_SUCCEED_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            this@SZAskDoctorActivity.setResult(Activity.RESULT_OK, data)
            this@SZAskDoctorActivity.finish()
            this@SZAskDoctorActivity.overridePendingTransition(0, 0)
        }
    }

}
