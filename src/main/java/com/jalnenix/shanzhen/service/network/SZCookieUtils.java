/*
 * Keeps cookie state for the HTTP layer in two static fields, a cookie list and a raw cookie
 * header string. It also wraps the library's PersistentCookieStore, which is created afresh from a
 * Context on each call.
 */
package com.jalnenix.shanzhen.service.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.ArrayList;
import java.util.List;

public class SZCookieUtils {

    private static List<Cookie> cookies;
    private static String cookie;

    /**
     * Never returns null: before setCookies is called, or after it is given null, a new empty list
     * is returned instead.
     */
    public static List<Cookie> getCookies() {
        return cookies == null ? new ArrayList<Cookie>() : cookies;
    }

    public static void setCookies(List<Cookie> cookies) {
        SZCookieUtils.cookies = cookies;
    }

    public static void saveCookie(AsyncHttpClient asyncHttpClient, Context context) {
        asyncHttpClient.setCookieStore(new PersistentCookieStore(context));
    }

    public static List<Cookie> getCookie(Context context) {
        return new PersistentCookieStore(context).getCookies();
    }

    public static void clearCookie(Context context) {
        new PersistentCookieStore(context).clear();
    }

    public static void setCookie(String cookie) {
        SZCookieUtils.cookie = cookie;
    }

    public static String getCookie() {
        return SZCookieUtils.cookie;
    }
}
