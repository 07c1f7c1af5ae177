/*
 * Hosts a web page in a WVJBWebView and connects the page's JavaScript to native app features. The
 * view is built once: initView sets up the WebView, attaches the two clients, loads the "h5URL"
 * argument and registers four bridge handlers for session, app info, VIP status and page routing.
 * Handlers that need a login or a new page launch an activity with one of the companion request
 * codes. onActivityResult maps those codes to the next step: it opens a list page after login,
 * answers a held login callback, or reloads after a child page returns. The session goes to a page
 * only when the shown page's host matches the host of the argument URL. The host activity must
 * implement SZMainActivityCallback.
 */
package com.jalnenix.shanzhen.view.extern.hybrid.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar

import com.google.gson.Gson
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.extern.base.SZBaseFragment
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebViewClient
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZCookieUtils
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.service.utils.SZJSONObject
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity
import com.jalnenix.shanzhen.view.extern.login.SZLoginActivity
import com.jalnenix.shanzhen.view.main.SZMainActivityCallback
import com.jalnenix.shanzhen.view.main.ask.SZAskActivity

import java.util.HashMap

import org.json.JSONException

/**
 * H5混合页面基础fragment
 */
class SZHybridFragment : SZBaseFragment() {

    /**
     * Request codes shared with onActivityResult. HYBRID_REQUEST_CODE marks a child hybrid page;
     * when it returns without a login result, this page reloads. The other three mark logins
     * started for the order, reserve-order and report lists, so that the matching list opens once
     * login succeeds.
     */
    companion object {
        val HYBRID_REQUEST_CODE = 2001
        val REPORT_REQUEST_CODE = 2002
        val ORDER_REQUEST_CODE = 2003
        val ORDER_RESERVE_REQUEST_CODE = 2004
    }

    private var h5WebView: WVJBWebView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set in onAttach and used by the routing handler to switch tabs in the host activity.
     */
    private var mainActivityCallback: SZMainActivityCallback? = null
    /**
     * Kept across onCreateView calls so the inflated view and its loaded WebView are reused
     * instead of rebuilt.
     */
    private var mContentView: View? = null
    /**
     * Held from a "LOGIN" bridge call until the login activity returns. It is null when the page's
     * host did not match, so the login result is not passed to that page.
     */
    private var loginResponseCallback: WVJBWebView.WVJBResponseCallback? = null

    /**
     * URL suffixes that load inside this WebView. The two wvjbscheme entries go to the bridge
     * client's own handling instead of being opened as pages.
     */
    private val ignoreH5URLList = listOf(
            "/app/home",
            "/app/service/course_list",
            "wvjbscheme://__BRIDGE_LOADED__",
            "wvjbscheme://__WVJB_QUEUE_MESSAGE__")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On the first call only, the view is inflated and configured, and later calls return the
        // same view.
        if (mContentView == null) {
            initView(inflater, container)
        }

        return mContentView
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        mContentView = inflater.inflate(R.layout.fragment_szhybrid, container, false)

        progressBar = mContentView!!.findViewById<ProgressBar>(R.id.h5_progressBar)

        h5WebView = mContentView!!.findViewById<WVJBWebView>(R.id.h5_webView)
        val settings = h5WebView!!.settings
        // The marker is added only if it is missing, so it is not duplicated. The appended text is
        // " com.jalnenix.shanzhen " followed by SZDeviceUtil.appVersion.
        if (!settings.userAgentString.contains("com.jalnenix.shanzhen")) {
            settings.userAgentString = settings.userAgentString + " com.jalnenix.shanzhen " + SZDeviceUtil.appVersion
        }
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.setSupportZoom(false)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setGeolocationEnabled(true)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Pages loaded over HTTPS may not pull in HTTP sub-resources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // The client is built around the same WebView so the bridge can handle its scheme URLs on
        // that view.
        h5WebView!!.webViewClient = SZWebViewClient(h5WebView!!)
        h5WebView!!.webChromeClient = SZWebChromeClient()
        // The "h5URL" argument must be present. The same value is used later by isOpenedHost and
        // reloadHybridPage.
        h5WebView!!.loadUrl(arguments!!.getString("h5URL"))
        // loadUrl returns before the page runs, so these handlers are registered before the page
        // can call them.
        configSessionAction()
        configAppAction()
        configVipAction()
        configPageRouterAction()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the hosting activity does not implement
        // SZMainActivityCallback.
        mainActivityCallback = context as SZMainActivityCallback
    }

    /**
     * 打开自定义页面
     */
    private fun openHybridPage(h5URL: String): Boolean {
        val intent = Intent()
        intent.putExtra("h5URL", h5URL)
        intent.setClass(activity, SZHybridActivity::class.java)
        // Uses HYBRID_REQUEST_CODE so that returning from the child page leads onActivityResult to
        // reload this page.
        SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)

        // Returning true tells the WebView not to load the URL itself, because the new activity
        // shows it.
        return true
    }

    /**
     * 处理SESSION回调
     */
    private fun configSessionAction() {

        h5WebView!!.registerHandler("configSessionAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                try {
                    // The payload is a JSON string with an "action" key. Unknown actions do
                    // nothing, and a JSONException is printed and dropped.
                    val jsonObject = SZJSONObject(data!!.toString())
                    val action = jsonObject.getString("action").toString()
                    when (action) {
                        "LOGOUT" -> {
                            // Leaves the page first and then clears the stored session.
                            activity!!.onBackPressed()

                            SZDataManagerUtil.getInstance().removeSession()
                        }
                        "SESSION" -> {
                            // The JS callback is answered only for the opened host. In every other
                            // case the page gets no reply.
                            if (callback != null && isOpenedHost()) {
                                callback.callback(SZDataManagerUtil.getInstance().session)
                            }
                        }
                        "LOGIN" -> {
                            // Any existing session is cleared before the login screen opens, so
                            // the page never sees an older session after this request.
                            if (SZDataManagerUtil.getInstance().session.isNotEmpty()) {
                                SZDataManagerUtil.getInstance().removeSession()
                            }

                            // onActivityResult answers this callback when the login activity
                            // returns with LOGIN_REQUEST_CODE.
                            loginResponseCallback = if (isOpenedHost()) callback else null
                            SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, SZHybridActivity.LOGIN_REQUEST_CODE)
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * Whether the page now shown is on the host this tab was opened with: only such a page is handed the session.
     */
    private fun isOpenedHost() = Uri.parse(h5WebView!!.url ?: "").host == Uri.parse(arguments!!.getString("h5URL") ?: "").host

    /**
     * 注册VIP小程序活动
     */
    private fun configVipAction() {
        h5WebView!!.registerHandler("configVipAction", object: WVJBWebView.WVJBHandler {
            override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                try {
                    // Does nothing without a session, and in that case the JS callback is never
                    // called.
                    if (SZDataManagerUtil.getInstance().session.isNotEmpty()) {
                        val request = SZCommonRequest()
                        val bean = SZCommonBean()
                        bean.commonRequest = request
                        bean.ifNeedLoadingView = false

                        // The request runs asynchronously, and the page is answered from
                        // onSucceeded.
                        object : SZNetwork(SZCommonServiceEnum.vip, activity, bean) {
                            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                                val response = result as SZResponse
                                val memberJsonObject: SZJSONObject = response.resultJsonObject.getJSONObject("MEMBER_D")
                                // Rewrites the session with every stored field kept and only the
                                // VIP field replaced by MEMBER_D.szVip as a string, for example 1
                                // becoming "1".
                                SZDataManagerUtil.getInstance()
                                        .setSession(SZDataManagerUtil.getInstance().maskMobile,
                                                SZDataManagerUtil.getInstance().userId,
                                                SZDataManagerUtil.getInstance().userToken,
                                                SZDataManagerUtil.getInstance().memberCode,
                                                memberJsonObject.getInt("szVip").toString(),
                                                SZDataManagerUtil.getInstance().isDoctor)
                                // Same host check as the SESSION action, applied after the
                                // refreshed session is stored.
                                if (callback != null && isOpenedHost()) {
                                    callback.callback(SZDataManagerUtil.getInstance().session)
                                }
                            }

                            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {

                            }
                        }.start()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        })
    }

    /**
     * 提供APP当前信息
     */
    private fun configAppAction() {

        h5WebView!!.registerHandler("configAppAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                try {
                    // The reply is a JSON object with two keys, for example
                    // {"deviceToken":"…","version":"1"}. The key order follows HashMap and is not
                    // fixed.
                    val resultHashMap = HashMap<String, String>()
                    resultHashMap["deviceToken"] = SZDataManagerUtil.getInstance().deviceToken
                    resultHashMap["version"] = "1"
                    if (callback != null) {
                        callback.callback(Gson().toJson(resultHashMap))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * 处理H5页面动作
     */
    private fun configPageRouterAction() {

        h5WebView!!.registerHandler("configPageRouterAction", object : WVJBWebView.WVJBHandler {

            override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                if (callback != null) {
                    // A fixed acknowledgement goes back before the payload is parsed, so the page
                    // gets a reply even when the name matches nothing or parsing fails.
                    callback.callback("Response from configPageRouterAction!")
                }

                try {
                    val jsonObject = SZJSONObject(data!!.toString())
                    val name = jsonObject.getString("name").toString()
                    // Branches are tested in order. WZ, TJ, JTYS and BG match by substring, while
                    // DD and DD_RESERVE must match exactly. So "XWZ" opens the ask screen, a name
                    // containing both "TJ" and "BG" goes to the checkup page, and "DD_BG" falls
                    // through to the report branch.
                    when {
                        name.contains("WZ") -> {
                            // 问症
                            SZLaunchUtil.launchActivity(activity, SZAskActivity::class.java)
                        }
                        name.contains("TJ") -> {
                            // 体检
                            mainActivityCallback!!.gotoCheckupPage()
                        }
                        name.contains("JTYS") -> {
                            // 见健康管家
                            mainActivityCallback!!.gotoDoctorPage()
                        }
                        name == "DD" -> {
                            // 我的订单
                            if (SZDataManagerUtil.getInstance().session.isEmpty()) {
                                // Without a session, login opens first, and onActivityResult opens
                                // the order list when it receives ORDER_REQUEST_CODE.
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, ORDER_REQUEST_CODE)
                            } else {
                                val intent = Intent()
                                intent.putExtra("h5URL", "https://api.app-host.example/app/user/order_list")
                                intent.setClass(activity, SZHybridActivity::class.java)
                                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                            }
                        }
                        name == "DD_RESERVE" -> {
                            // 我的订单
                            if (SZDataManagerUtil.getInstance().session.isEmpty()) {
                                // Same login-first path as the order list, but with
                                // ORDER_RESERVE_REQUEST_CODE so that the reserve variant opens
                                // after login.
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, ORDER_RESERVE_REQUEST_CODE)
                            } else {
                                val intent = Intent()
                                intent.putExtra("h5URL", "https://api.app-host.example/app/user/order_list?goReserve=1")
                                intent.setClass(activity, SZHybridActivity::class.java)
                                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                            }
                        }
                        name.contains("BG") -> {
                            // 体检报告
                            if (SZDataManagerUtil.getInstance().session.isEmpty()) {
                                // Same login-first path, with REPORT_REQUEST_CODE leading to the
                                // report list.
                                SZLaunchUtil.launchActivityForResult(activity, SZLoginActivity::class.java, REPORT_REQUEST_CODE)
                            } else {
                                val intent = Intent()
                                intent.putExtra("h5URL", "https://api.app-host.example/app/user/report_list")
                                intent.setClass(activity, SZHybridActivity::class.java)
                                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
                            }
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * 处理登录结果及页面返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only SZLoginActivity.CODE.LOGIN_RESULT_CODE counts as a finished login. Any other result
        // code takes the else branch, where only HYBRID_REQUEST_CODE causes a reload.
        if (resultCode == SZLoginActivity.CODE.LOGIN_RESULT_CODE) {
            if (requestCode == ORDER_REQUEST_CODE) {    // 订单列表
                val intent = Intent()
                intent.putExtra("h5URL", "https://api.app-host.example/app/user/order_list")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            } else if (requestCode == ORDER_RESERVE_REQUEST_CODE) {    // 订单列表(预约订单)
                val intent = Intent()
                intent.putExtra("h5URL", "https://api.app-host.example/app/user/order_list?goReserve=1")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            } else if (requestCode == REPORT_REQUEST_CODE) {    // 报告列表
                val intent = Intent()
                intent.putExtra("h5URL", "https://api.app-host.example/app/user/report_list")
                intent.setClass(activity, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(activity, intent, HYBRID_REQUEST_CODE)
            } else if (requestCode == SZHybridActivity.LOGIN_REQUEST_CODE) {    // H5登录
                // This is a no-op when no LOGIN request stored a callback or the host check left
                // it null.
                loginResponseCallback?.callback(SZDataManagerUtil.getInstance().session)
            }
        } else {
            // 页面返回,重新加载页面
            if (requestCode == HYBRID_REQUEST_CODE) {
                reloadHybridPage()
            }
        }
    }

    /**
     * 重载当前页面
     */
    fun reloadHybridPage() {
        // Reloads the argument URL, not the current page URL. Any navigation inside this WebView
        // is therefore reset to the starting page.
        val h5URL = arguments!!.getString("h5URL")
        // The argument must be present; an empty string skips the reload.
        if (h5URL!!.isNotEmpty()) {
            if (h5WebView != null) {
                h5WebView!!.loadUrl(h5URL)
            }
        }
    }



    /**
     * 自定义WebClient
     */
    inner class SZWebViewClient(webView: WVJBWebView) : WVJBWebViewClient(webView) {

        /**
         * Returning true stops the WebView from loading the URL; returning super's result leaves
         * the decision to the bridge client.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // 定向到微信公众号
            if (url == "https://mp.weixin.qq.com/s/c_Pmji9LdyDvlXoeguF13A") {
                // This one URL is swallowed, and nothing opens.
                return true
            }

            // 电话
            if (url!!.startsWith("tel:")) {
                // tel: links are swallowed here, and no dialer is started.
                return true
            }

            // H5页面
            return if (ignoreH5URLList.any { url.endsWith(it) }) {
                // 内部H5页面，本地打开
                super.shouldOverrideUrlLoading(view, url)
            } else {
                // 自定义H5页面，重新打开
                openHybridPage(url)
            }

        }

        override fun onPageFinished(view: WebView?, url: String?) {

            // After each page finishes, the WebView's cookie string for that URL is handed to
            // SZCookieUtils. When there are no cookies for the URL, SZCookieUtils is left
            // unchanged.
            val cookieManager = CookieManager.getInstance()
            val cookie = cookieManager.getCookie(url)
            if (cookie != null) {
                SZCookieUtils.setCookie(cookie)
            }

            super.onPageFinished(view, url)
        }
    }

    /**
     * 自定义WebChromeClient
     */
    inner class SZWebChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Progress runs from 0 to 100. The bar hides at 100 and shows again on the next lower
            // value, for example when a new load reports 10.
            progressBar!!.progress = newProgress
            if (newProgress == 100) {
                progressBar!!.visibility = View.GONE
            } else {
                if (View.GONE == progressBar!!.visibility) {
                    progressBar!!.visibility = View.VISIBLE
                }
            }

            super.onProgressChanged(view, newProgress)
        }

        /**
         * Page titles are ignored.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
        }
    }
}
