package com.jalnenix.shanzhen.view.main

/**
 *首页回调接口

 */
interface SZMainActivityCallback {


    //跳转到检查套餐页面
    fun gotoCheckupPage()
    //跳转到私家医生页面
    fun gotoDoctorPage()
}
