/*
 * Keeps the app's small persistent settings and the signed-in user's session in one private
 * SharedPreferences file named SZDataManagerUtil. A single shared instance is created by
 * initSharedPreference and handed out by getInstance. Every accessor is synchronized on that
 * instance and writes with commit, so a value is on disk when the setter returns. The session is
 * stored field by field by setSession, given a time through setSessionTimestamp, and read back by
 * getSession as one JSON string that expires after fifteen days.
 */
package com.jalnenix.shanzhen.dataCenter.dataManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalnenix.shanzhen.extern.utils.SZDateUtil;

import java.util.HashMap;
import java.util.Map;

//Data Manager Util
public class SZDataManagerUtil {
    public final static String KEY_NAME = "KEY_NAME";//保存的数据的key
    public final static String KEY_LEVEL = "KEY_LEVEL";//保存的数据的key
    /**
     * Stays null until initSharedPreference runs, so getInstance returns null before then.
     */
    private static SZDataManagerUtil s_DataManagerUtil = null;
    private SharedPreferences msp;

    /**
     * Only the first call creates the instance; later calls, even with another Context, keep using
     * the first preferences file.
     */
    public static synchronized void initSharedPreference(Context context){
        if(s_DataManagerUtil == null){
            s_DataManagerUtil = new SZDataManagerUtil(context);
        }
    }

    public static synchronized SZDataManagerUtil getInstance(){
        return s_DataManagerUtil;
    }

    public SZDataManagerUtil(Context context){
        msp = context.getSharedPreferences("SZDataManagerUtil", Context.MODE_PRIVATE);
    }


    public SharedPreferences getSharedPref(){
        return msp;
    }

    public synchronized boolean isHideGuidePage(){
        return getSharedPref().getBoolean("guide_hide", false);
    }

    public synchronized void hideGuidePage(){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putBoolean("guide_hide",true);
        editor.commit();
    }

    public synchronized boolean isHideDoctorProtocolAlert(){
        return getSharedPref().getBoolean("doctorProtocolAlert", false);
    }

    public synchronized void hideDoctorProtocolAlert(){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putBoolean("doctorProtocolAlert",true);
        editor.commit();
    }

    /**
     * Returns 0 when no status has been stored yet.
     */
    public synchronized int getUserProtocolStatus(){
        return getSharedPref().getInt("userProtocol", 0);
    }

    public synchronized void setUserProtocolStatus(int status){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putInt("userProtocol",status);
        editor.commit();
    }

    /**
     * Both protocol versions read as the string "0" until a version has been saved.
     */
    public synchronized String getServiceProtocolVersion(){
        return getSharedPref().getString("serviceProtocolVersion", "0");
    }

    public synchronized void setServiceProtocolVersion(String version){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("serviceProtocolVersion",version);
        editor.commit();
    }
    public synchronized String getPrivacyProtocolVersion(){
        return getSharedPref().getString("privacyProtocolVersion", "0");
    }

    public synchronized void setPrivacyProtocolVersion(String version){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("privacyProtocolVersion",version);
        editor.commit();
    }

    /**
     * Held as a string of seconds and compared with SZDateUtil.getCurrentTimeSeconds in
     * getSession. That method parses it with Long.parseLong, so a non-numeric value makes it throw
     * NumberFormatException.
     */
    public synchronized String getSessionTimestamp(){
        return getSharedPref().getString("sessionTimestamp", "0");
    }

    public synchronized void setSessionTimestamp(String timestamp){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("sessionTimestamp",timestamp);
        editor.commit();
    }


    public synchronized String getDeviceToken(){
        return getSharedPref().getString("deviceToken", "");
    }

    public synchronized void setDeviceToken(String deviceToken){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("deviceToken",deviceToken);
        editor.commit();
    }

    public synchronized String getPhoneNumber(){
        return getSharedPref().getString("phoneNumber", "");
    }

    public synchronized void setPhoneNumber(String phoneNumber){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("phoneNumber",phoneNumber);
        editor.commit();
    }

    public synchronized String getIsReviewed() {
        return getSharedPref().getString("isReviewed", "0");
    }

    public synchronized void setIsReviewed(String isReviewed) {
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("isReviewed", isReviewed);
        editor.commit();
    }

    /**
     * Writes all six fields in one commit but leaves the session timestamp untouched. Without a
     * matching setSessionTimestamp, the default of "0" makes getSession treat the session as
     * expired and clear it.
     */
    public synchronized void setSession(String maskMobile
            ,String szUserId
            ,String szUserToken
            ,String szMemberCode
            ,String isVip
            ,String isDoctor
    ){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString("maskMobile", maskMobile);
        editor.putString("szUserId", szUserId);
        editor.putString("szUserToken",szUserToken);
        editor.putString("szMemberCode", szMemberCode);
        editor.putString("isVip",isVip);
        editor.putString("isDoctor",isDoctor);
        editor.commit();
    }



    /**
     * Returns an empty string unless maskMobile, szUserId, szUserToken, isVip and isDoctor are all
     * non-empty. szMemberCode may be empty and is still included in the JSON.
     */
    public synchronized String getSession(){
        String ret = "";
        SharedPreferences sp = getSharedPref();
        String maskMobile = sp.getString("maskMobile", "");
        String szUserId = sp.getString("szUserId", "");
        String szUserToken = sp.getString("szUserToken", "");
        String szMemberCode = sp.getString("szMemberCode", "");
        String isVip = sp.getString("isVip", "");
        String isDoctor = sp.getString("isDoctor", "");



        if( !maskMobile.isEmpty()
                && !szUserId.isEmpty()
                && !szUserToken.isEmpty()
                && !isVip.isEmpty()
                && !isDoctor.isEmpty()
        ){
            long sessionTimestamp = Long.parseLong(SZDataManagerUtil.getInstance().getSessionTimestamp());
            long currentTimestamp = Long.parseLong(SZDateUtil.getCurrentTimeSeconds());

            // 86400*15 is 1,296,000 seconds. A session saved at 1,000,000 is cleared once the
            // current time passes 2,296,000, and the method then returns an empty string.
            if( (sessionTimestamp+86400*15)<currentTimestamp ){//超过15天无效
                this.removeSession();
            } else {
                Map<String,String> map = new HashMap<>();
                map.put("maskMobile",maskMobile);
                map.put("szUserId",szUserId);
                map.put("szUserToken",szUserToken);
                map.put("szMemberCode",szMemberCode);
                map.put("isVip",isVip);
                map.put("isDoctor",isDoctor);
                Gson gson = new Gson();
                // Gson turns the map into a JSON object keyed by the same names used in the
                // preferences; HashMap gives no fixed key order.
                ret = gson.toJson(map);
            }
        }
        return ret;
    }

    /**
     * Also drops phoneNumber, but leaves sessionTimestamp, deviceToken and the protocol and guide
     * flags in place.
     */
    public synchronized void removeSession(){
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.remove("maskMobile");
        editor.remove("szUserId");
        editor.remove("szUserToken");
        editor.remove("szMemberCode");
        editor.remove("isVip");
        editor.remove("isDoctor");
        editor.remove("phoneNumber");
        editor.commit();
    }

    /**
     * These getters read single fields directly, without the completeness or fifteen-day check
     * that getSession applies.
     */
    public synchronized String getMaskMobile(){
        return getSharedPref().getString("maskMobile", "");
    }
    public synchronized String getUserId(){
        return getSharedPref().getString("szUserId", "");
    }
    public synchronized String getUserToken(){
        return getSharedPref().getString("szUserToken", "");
    }
    public synchronized String getMemberCode(){
        return getSharedPref().getString("szMemberCode", "");
    }
    public synchronized String getIsVip(){
        return getSharedPref().getString("isVip", "");
    }
    public synchronized String getIsDoctor(){
        return getSharedPref().getString("isDoctor", "");
    }


}
