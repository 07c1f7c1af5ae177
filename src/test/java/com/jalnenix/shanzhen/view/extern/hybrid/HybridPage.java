package com.jalnenix.shanzhen.view.extern.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's side of the JS bridge, played the way a page's script plays it (no JS runs under
 * Robolectric): it signals "bridge loaded", queues a message and signals "queue message", then hands
 * the queue to the fetch the app asked for; what the app sends back is read from the script the
 * WebView was told to run.
 */
public final class HybridPage {

    private static final String TO_PAGE = "WebViewJavascriptBridge._handleMessageFromObjC('";

    private final WebView web;
    private int ids;

    /** The page of this WebView, its bridge script loaded. */
    public HybridPage(WebView web) {
        this.web = web;
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wvjbscheme://__BRIDGE_LOADED__"));
    }

    /** Calls the app's handler with the data (JSON object text, or null) and a callback; returns the callback id. */
    public String call(String handler, String data) {
        String callbackId = "js_cb_" + (++ids);
        try {
            JSONObject message = new JSONObject().put("handlerName", handler).put("callbackId", callbackId);
            if (data != null) {
                message.put("data", new JSONObject(data));
            }
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
            assertEquals("WebViewJavascriptBridge._fetchQueue();", shadowOf(web).getLastEvaluatedJavascript());
            // evaluateJavascript reports a string result as a JSON string literal.
            shadowOf(web).getLastEvaluatedJavascriptCallback()
                    .onReceiveValue(JSONObject.quote(new JSONArray().put(message).toString()));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** The app's answer to the call, if it is the last thing sent into the page; else null. */
    public Object answer(String callbackId) {
        JSONObject message = last();
        return message != null && callbackId.equals(message.optString("responseId")) ? message.opt("responseData") : null;
    }

    /** The data of the app's call of a page handler, if it is the last thing sent into the page; else null. */
    public String called(String handler) {
        JSONObject message = last();
        return message != null && handler.equals(message.optString("handlerName")) ? message.optString("data") : null;
    }

    /** The last message the app sent into the page, or null if the last script run was something else. */
    public JSONObject last() {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(TO_PAGE)) {
            return null;
        }
        String literal = script.substring(TO_PAGE.length(), script.length() - "');".length());
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\') {
                char next = literal.charAt(++i);
                if (next == 'u') {
                    json.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    json.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                }
            } else {
                json.append(c);
            }
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
