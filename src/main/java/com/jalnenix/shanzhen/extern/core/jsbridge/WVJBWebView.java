package com.jalnenix.shanzhen.extern.core.jsbridge;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a JS bridge in the WebViewJavascriptBridge style.
 *
 * Page to app: the page queues messages {handlerName, data, callbackId} and loads
 * "wvjbscheme://__WVJB_QUEUE_MESSAGE__"; WVJBWebViewClient then fetches the queue with
 * evaluateJavascript and hands its JSON text to dispatchMessageQueue, which calls the registered
 * handler. The handler's answer goes back as {responseId, responseData}.
 * App to page: callHandler sends {handlerName, data, callbackId}; the page answers through its
 * queue with {responseId, responseData}, which reaches the callback.
 * Messages for the page wait until the bridge script is injected ("wvjbscheme://__BRIDGE_LOADED__"
 * or page finished); every message is delivered as
 * WebViewJavascriptBridge._handleMessageFromObjC('&lt;json&gt;').
 * Data the page sends as an object or array reaches handlers as its JSON text.
 */
public class WVJBWebView extends WebView {
    private static final String TAG = "WVJBWebView";

    static final String BRIDGE_LOADED_URL = "wvjbscheme://__BRIDGE_LOADED__";
    static final String QUEUE_MESSAGE_URL = "wvjbscheme://__WVJB_QUEUE_MESSAGE__";

    /**
     * The page side of the bridge: window.WebViewJavascriptBridge with registerHandler, callHandler,
     * _fetchQueue (returns the queue as JSON text and empties it) and _handleMessageFromObjC.
     * Functions a page pushed to window.WVJBCallbacks before the bridge existed are called with it.
     */
    static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var sendQueue=[],handlers={},callbacks={},uid=1;"
            + "var frame=document.createElement('iframe');frame.style.display='none';"
            + "document.documentElement.appendChild(frame);"
            + "function send(message){sendQueue.push(message);frame.src='" + QUEUE_MESSAGE_URL + "';}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,handler){handlers[name]=handler;},"
            + "callHandler:function(name,data,callback){"
            + "if(typeof data==='function'){callback=data;data=null;}"
            + "var message={handlerName:name,data:data};"
            + "if(callback){var id='js_cb_'+(uid++);callbacks[id]=callback;message.callbackId=id;}"
            + "send(message);},"
            + "_fetchQueue:function(){var text=JSON.stringify(sendQueue);sendQueue=[];return text;},"
            + "_handleMessageFromObjC:function(text){var message=JSON.parse(text);"
            + "if(message.responseId){var cb=callbacks[message.responseId];delete callbacks[message.responseId];"
            + "if(cb){cb(message.responseData);}return;}"
            + "var handler=handlers[message.handlerName];if(!handler){return;}"
            + "var callbackId=message.callbackId;"
            + "handler(message.data,function(responseData){"
            + "if(callbackId){send({responseId:callbackId,responseData:responseData});}});}"
            + "};"
            + "var pending=window.WVJBCallbacks;delete window.WVJBCallbacks;"
            + "if(pending){for(var i=0;i<pending.length;i++){pending[i](window.WebViewJavascriptBridge);}}"
            + "})();";

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    private final Map<String, WVJBHandler> messageHandlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    /**
     * Messages for the page while its bridge script is not there yet; null once injected.
     */
    private ArrayList<JSONObject> startupMessageQueue = new ArrayList<>();
    private long uniqueId = 0;

    public WVJBWebView(Context context) {
        super(context);
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        if (handlerName == null || handler == null) {
            return;
        }
        messageHandlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", JSONObject.wrap(data));
            }
            if (responseCallback != null) {
                String callbackId = "objc_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "callHandler " + handlerName, e);
            return;
        }
        queueMessage(message);
    }

    /**
     * Dispatches the page's message queue: the JSON text of an array of messages, as the page's
     * _fetchQueue returns it (also accepted as a JSON string holding that text, which is how
     * evaluateJavascript reports a string result).
     */
    public void dispatchMessageQueue(String messageQueueJson) {
        if (messageQueueJson == null) {
            return;
        }
        Object value;
        try {
            value = new JSONTokener(messageQueueJson).nextValue();
            if (value instanceof String) {
                value = new JSONTokener((String) value).nextValue();
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad message queue: " + messageQueueJson);
            return;
        }
        if (!(value instanceof JSONArray)) {
            return;
        }
        JSONArray messages = (JSONArray) value;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                dispatchMessage(message);
            }
        }
    }

    private void dispatchMessage(JSONObject message) {
        String responseId = stringOf(message, "responseId");
        if (responseId != null) {
            WVJBResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(dataOf(message, "responseData"));
            }
            return;
        }

        final String callbackId = stringOf(message, "callbackId");
        WVJBResponseCallback responseCallback = new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data == null ? JSONObject.NULL : JSONObject.wrap(data));
                } catch (JSONException e) {
                    Log.e(TAG, "response " + callbackId, e);
                    return;
                }
                queueMessage(response);
            }
        };

        String handlerName = stringOf(message, "handlerName");
        WVJBHandler handler = handlerName == null ? null : messageHandlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "no handler for message from JS: " + handlerName);
            return;
        }
        handler.request(dataOf(message, "data"), responseCallback);
    }

    /**
     * Puts the bridge script into the page and sends what waited for it.
     */
    void injectBridge() {
        evaluate(BRIDGE_JS);
        ArrayList<JSONObject> waiting = startupMessageQueue;
        startupMessageQueue = null;
        if (waiting != null) {
            for (JSONObject message : waiting) {
                sendToPage(message);
            }
        }
    }

    /**
     * A new page starts without the bridge script: messages wait again until it is injected.
     */
    void resetBridge() {
        if (startupMessageQueue == null) {
            startupMessageQueue = new ArrayList<>();
        }
    }

    /**
     * Fetches the page's queued messages and dispatches them.
     */
    void flushMessageQueue() {
        evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                dispatchMessageQueue(value);
            }
        });
    }

    private void queueMessage(JSONObject message) {
        if (startupMessageQueue != null) {
            startupMessageQueue.add(message);
        } else {
            sendToPage(message);
        }
    }

    private void sendToPage(JSONObject message) {
        String json = message.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        evaluate("WebViewJavascriptBridge._handleMessageFromObjC('" + json + "');");
    }

    private void evaluate(final String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    private static String stringOf(JSONObject message, String key) {
        if (!message.has(key) || message.isNull(key)) {
            return null;
        }
        return message.optString(key);
    }

    /**
     * Objects and arrays as their JSON text, JSON null as null, other values as they are.
     */
    private static Object dataOf(JSONObject message, String key) {
        if (!message.has(key) || message.isNull(key)) {
            return null;
        }
        Object value = message.opt(key);
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return value;
    }
}
