/*
 * Reads app and device details for the rest of the app. The version getters query the package
 * manager through the application context from UIApplication. currentUserAgent assembles a
 * browser-style user agent from Build fields and a fixed locale. The screen helpers convert
 * between pixels and dp using the display density.
 */
package com.jalnenix.shanzhen.extern.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.jalnenix.shanzhen.UIApplication

import java.util.Locale

object SZDeviceUtil {

    /**
     * 获取当前程序的版本名称
     */
    val appVersion: String?
        get() {
            // Stays null when the package lookup throws NameNotFoundException, so callers must
            // handle a null version name.
            var versionName: String? = null
            try {
                val context = UIApplication.getContext() as Context
                // ---get the package info---
                val pm = context.packageManager
                val pi = pm.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
                versionName = pi.versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }

            return versionName
        }

    val appVersionCode: Int
        get() {
            // Falls back to 0 when the package lookup fails.
            var versionCode = 0
            try {
                val context = UIApplication.getContext() as Context
                // ---get the package info---
                val pm = context.packageManager
                val pi = pm.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
                versionCode = pi.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
            }

            return versionCode
        }

    /**
     * Collects the OS version, locale, model and build id and formats them
     * into the Android browser's user agent pattern.
     */
    val currentUserAgent: String
        get() {
            // Language and country come from this fixed locale rather than the device setting,
            // giving "en-ca".
            val locale = Locale.CANADA

            val buffer = StringBuffer()

            val version = Build.VERSION.RELEASE        // "1.0" or "3.4b5"
            if (version.length > 0) {
                buffer.append(version)
            } else {
                // default to "1.0"
                buffer.append("1.0")
            }
            buffer.append("; ")

            val language = locale.language
            if (language != null) {
                buffer.append(language.toLowerCase())
                val country = locale.country
                if (country != null) {
                    buffer.append("-")
                    buffer.append(country.toLowerCase())
                }
            } else {
                // default to "en"
                buffer.append("en")
            }


            // add the model for the release build
            if ("REL" == Build.VERSION.CODENAME) {
                // Model is added only on release builds, where CODENAME is "REL".
                val model = Build.MODEL
                if (model.length > 0) {
                    buffer.append("; ")
                    buffer.append(model)
                }
            }

            val id = Build.ID        // "MASTER" or "CUPCAKE"
            if (id.length > 0) {
                buffer.append(" Build/")
                buffer.append(id)
            }

            // Example: release "11", model "X1" and build id "ABC1" give "Mozilla/5.0 (Linux; U;
            // Android 11; en-ca; X1 Build/ABC1) AppleWebKit/534.30 ...".
            return String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30", buffer)
        }

    /**
     * 获取屏幕宽度（dp）
     */
    fun getScreenWidth(context: Context): Int {
        // Width comes back in dp, for example 1080 px at density 2.75 gives 392.7 + 0.5 truncated
        // to 393.
        return px2dp(context, context.resources.displayMetrics.widthPixels.toFloat())
    }

    /**
     * 获取屏幕高度像素
     */
    fun getScreenHeight(context: Context): Int {
        // Unlike getScreenWidth, height is returned in raw pixels.
        return context.resources.displayMetrics.heightPixels
    }


    /**
     * dp转像素
     */
    fun dp2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel, for example 10.3 dp at density
        // 2.0 gives 21.1, which truncates to 21.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 像素转dp
     */
    fun px2dp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }
}
