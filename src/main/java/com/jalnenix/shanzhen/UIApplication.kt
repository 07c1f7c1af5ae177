/*
 * Stores the application context in a companion field when the process starts, then initializes
 * shared preferences and the database configuration, in that order, before running the remaining
 * setup steps.
 */
package com.jalnenix.shanzhen

import android.app.Application
import android.content.Context

import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.dataCenter.dbTools.SZDBConfig

class UIApplication : Application() {

    companion object {
        var context : Context? = null
            private set

        /**
         * Throws a NullPointerException if called before onCreate has set context.
         */
        fun getContext() : Any = this.context!!
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before the initializers below, since they receive it.
        context = applicationContext

        //SharedPreferences初始化
        SZDataManagerUtil.initSharedPreference(context)

        //数据库初始化
        SZDBConfig.initDaoConfig()
        SZDBConfig.getInstance()

        // 初始化极光推送
        setupJPush()

        // 初始化友盟统计
        setupUmengAnalytics()

        // 初始化友盟社享
        setupUmengSocial()
    }

    //初始化极光推送
    private fun setupJPush(){

    }

    //初始化友盟统计
    private fun setupUmengAnalytics(){

    }

    //初始化友盟社享
    private fun setupUmengSocial(){

    }
}
