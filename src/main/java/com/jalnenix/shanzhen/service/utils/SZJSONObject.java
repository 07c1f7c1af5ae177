/*
 * Wraps an org.json JSONObject so that lookups never throw: a JSONException is printed and the
 * getter returns a default, "" for strings, 0 for ints, false for booleans and null for arrays and
 * nested objects. Callers such as SZServiceDispatch test for absent keys through these defaults,
 * which also means a stored "", 0 or false looks the same as a missing key. Only the String
 * constructor throws, for malformed text. The copy and JSONObject constructors share the given
 * object rather than copying it.
 */
package com.jalnenix.shanzhen.service.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SZJSONObject {

    private JSONObject jsonObject;

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public void setJSONObject(JSONObject object) {
        this.jsonObject = object;
    }

    public SZJSONObject() {
        jsonObject = new JSONObject();
    }

    /**
     * Both wrappers then point at the same JSONObject, so a put through one shows in the other.
     */
    public SZJSONObject(SZJSONObject object) {
        this.jsonObject = object.jsonObject;
    }

    public SZJSONObject(String str) throws JSONException {
        jsonObject = new JSONObject(str);
    }

    public SZJSONObject(JSONObject object) throws JSONException {
        this.jsonObject = object;
    }

    /**
     * Returns null when the key is missing or not an object. The return in finally makes object
     * the result on both paths.
     */
    public SZJSONObject getJSONObject(String key) {
        SZJSONObject object = null;
        try {
            object = new SZJSONObject();
            object.setJSONObject(jsonObject.getJSONObject(key));
            return object;
        } catch (JSONException e) {
            object = null;
            e.printStackTrace();
        } finally {
            return object;
        }
    }

    /**
     * The return in finally wins over the one in try. A missing key, as in getString("RESP_CODE")
     * on {}, gives "".
     */
    public String getString(String key) {
        String value = "";
        try {
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        } finally {
            return value;
        }
    }

    /**
     * A missing or non-numeric key gives 0, the same as a real zero.
     */
    public int getInt(String key) {
        int value = 0;
        try {
            try {
                value = jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        } finally {
            return value;
        }
    }

    /**
     * A missing or non-boolean key gives false.
     */
    public boolean getBoolean(String key) {
        boolean value = false;
        try {
            try {
                value = jsonObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        } finally {
            return value;
        }
    }

    /**
     * Returns null for a missing key or a non-array value, so callers must check before iterating.
     */
    public JSONArray getJSONArray(String key) {
        JSONArray jsonArray = null;
        try {
            try {
                jsonArray = jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArray;
        } finally {
            return jsonArray;
        }
    }

    /**
     * Only string values can be added, and a failing put is printed and ignored.
     */
    public void put(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SZServiceDispatch parses this JSON text again to read nested objects such as SZ_HEAD.
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
