/*
 * Runs the about screen, where clicks on the first four list rows open a help page, load one of
 * two protocol documents, or check for an app update. requestProtocolService sends a protocol code
 * and, on success, appends the first contentPath entry to a static host and opens it in the hybrid
 * web activity. requestConfigService passes the android section of the config response to
 * appUpdate, which compares version codes and either starts a download dialog or shows an
 * up-to-date toast. Both failure callbacks are empty.
 */
package com.jalnenix.shanzhen.view.main.account.about

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.UIData
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.service.utils.SZJSONObject
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity
import com.jalnenix.shanzhen.view.main.account.about.adapter.SZAboutAdapter

import ezy.ui.view.BadgeButton

/**
 *关于页面
 */
class SZAboutActivity : SZBaseActivity(), AdapterView.OnItemClickListener {

    private lateinit var mListView : ListView
    private lateinit var mAdapter: SZAboutAdapter
    private lateinit var toolbarTitleView: TextView

    companion object {
        /**
         * Request code for the help-page launch; protocol pages use the login activity's code
         * instead.
         */
        val HYBRID_REQUEST_CODE: Int = 1001

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szabout)
        mListView = findViewById(R.id.content_listView)
        mListView.onItemClickListener = this
        mAdapter = SZAboutAdapter(this)
        mListView.adapter = mAdapter
    }
    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)
        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitleView.text = "关于安康"
        // INVISIBLE hides the right button but keeps its space in the toolbar layout, unlike GONE.
        toolbar.findViewById<BadgeButton>(R.id.right_bar).visibility = View.INVISIBLE
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
    override fun onItemClick(parent : AdapterView<*>?, view : View?, position : Int, id : Long) {
        // Positions above 3 match no branch and do nothing.
        when(position){
            0->{

                val intent = Intent()
                // The hybrid activity takes its page address from the h5URL extra, the same key
                // the protocol pages use.
                intent.putExtra("h5URL", "https://apiapp.health-app.example/app/user/problem_center")
                intent.setClass(this, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(this, intent, HYBRID_REQUEST_CODE)
            }
            1->{
                requestProtocolService("P0001")
            }
            2->{
                requestProtocolService("P0008")
            }
            3->{
                requestConfigService()
            }

        }
    }
    fun requestProtocolService(code:String){

        val request = SZCommonRequest()
        request.contentType = 1
        request.protocolCode = code
        val bean = SZCommonBean()
        // No error alert and no loading view, so this request shows no feedback while it runs or
        // if it fails.
        bean.ifNeedErrorAlert = false
        bean.ifNeedLoadingView =false
        bean.commonRequest = request

        val network = object : SZNetwork(SZCommonServiceEnum.protocol, this, bean) {
            override fun onSucceeded(bean : SZRootBean, result : SZObject) {
                val response = result as SZResponse
                // Only the first contentPath element is used, and it must be a String; the path
                // docs/a.html, for example, becomes the static host followed by docs/a.html.
                var jsonArray = response.resultJsonObject.getJSONArray("contentPath")
                val path = jsonArray.get(0) as String
                val url = "https://static.health-app.example/"+path

                val intent = Intent()
                intent.putExtra("h5URL", url)
                intent.setClass(applicationContext, SZHybridActivity::class.java)
                // Launched from this activity rather than applicationContext, so the result comes
                // back here.
                SZLaunchUtil.launchActivityForResult(
                    this@SZAboutActivity,
                    intent, SZLoginActivity.CODE.HYBRID_REQUEST_CODE)

            }
            override fun onFailed(bean : SZRootBean, result : String, error : Throwable) {

            }
        }
        // start sends the request; the outcome arrives through onSucceeded or onFailed above.
        network.start()

    }
    internal fun appUpdate(jsonObject: SZJSONObject) {
        // versionCode arrives as a string and is parsed with toInt below, so a non-numeric value
        // throws before any dialog or toast.
        val versionCode = jsonObject.getString("versionCode")
        val appVersion = jsonObject.getString("appVersion")
        val updateLog = jsonObject.getString("updateLog")
        val updateUrl = jsonObject.getString("updateUrl")

        //本地versionCode小于服务端versionCode时提示更新
        if (SZDeviceUtil.appVersionCode < versionCode.toInt()) {
            // Example: a local code of 12 against the server's 13 opens the download dialog with
            // the update log as its content; against 12 or lower the else branch shows the toast.
            AllenVersionChecker
                .getInstance()
                .downloadOnly(UIData.create().setTitle("更新提示").setContent(updateLog).setDownloadUrl(updateUrl))
                .executeMission(this)
        } else {
            Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestConfigService(){
        val bean = SZCommonBean()
        bean.ifNeedErrorAlert = false
        // Unlike protocol requests, the config check shows a loading view while it runs.
        bean.ifNeedLoadingView = true

        val network = object : SZNetwork(SZCommonServiceEnum.config, this, bean) {
            override fun onSucceeded(bean : SZRootBean, result : SZObject) {
                val response = result as SZResponse
                val jsonObject = response.resultJsonObject.getJSONObject("android")
                // The !! throws if the response has no android object, so appUpdate only ever
                // receives a non-null object.
                appUpdate(jsonObject!!)

            }
            override fun onFailed(bean : SZRootBean, result : String, error : Throwable) {

            }
        }
        network.start()
    }
}
