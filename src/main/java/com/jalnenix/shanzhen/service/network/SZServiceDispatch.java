/*
 * Runs one service call for an SZServiceHandler and turns the server's reply into either a typed
 * response or an error callback. serviceStart takes the handler's request and builds an
 * SZHTTPClient whose response handler is created per call, so the loading widget, the
 * once-a-second timeout timer and its counter belong to that one request and are cleared on
 * success or failure. Replies come in one of two JSON envelopes, SZ_HEAD/SZ_BODY or
 * errorCode/errorMessage/data. A success body is turned by Gson into the class named by the
 * service tag's output and handed to handler.serviceHandlerResponse. Error codes and parse
 * failures go to callback.checkErrorResponseStatus, and report-page URLs skip parsing and deliver
 * the raw bytes.
 */
package com.jalnenix.shanzhen.service.network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.jalnenix.shanzhen.extern.widget.dialog.SZLoadWidget;
import com.jalnenix.shanzhen.service.business.SZServiceConfig;
import com.jalnenix.shanzhen.service.business.model.request.SZRequest;
import com.jalnenix.shanzhen.service.business.model.response.SZReportPageResponse;
import com.jalnenix.shanzhen.service.business.model.response.SZResponse;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCustomServiceEnum;
import com.jalnenix.shanzhen.service.business.serviceHandler.SZServiceHandler;
import com.jalnenix.shanzhen.service.utils.SZException;
import com.jalnenix.shanzhen.service.utils.SZJSONObject;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: SZServiceDispatch
 * Function: SZServiceDispatch is Dispatch Service .
 */
public class SZServiceDispatch {
    /**
     * One static Gson instance is shared by every request for body deserialization.
     */
    private static Gson gson = new Gson();

    /**
     * Success value for RESP_CODE in the SZ_HEAD envelope; the errorCode envelope is checked
     * against "0000000" instead.
     */
    private static String SUCCEED_CODE = "S0000"; //请求成功状态码
    private static final String LOG_TAG = "SZServiceDispatch";

    /** A toast needs a context; an Activity's must not be finishing. */
    private static boolean canShowToast(Context context) {
        // False for a null context or a finishing Activity; any other Context, including one that
        // is not an Activity, passes.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /**
     * Returns once the request is handed off; results arrive later through the response handler's
     * callbacks, never as a return value.
     */
    public static void serviceStart(final SZNetworkCallback callback, final SZServiceHandler handler) {

        SZRequest request = handler.serviceHandlerRequest();
        setRequestHeader(request, handler);

        // Overriding getResponseHandler lets the anonymous response handler close over callback
        // and handler, so each call's results reach its own caller.
        SZHTTPClient httpClient = new SZHTTPClient(handler, request) {

            @Override
            public ResponseHandlerInterface getResponseHandler() {
                AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

                    // Each request has its own timer and second counter.
                    Timer timeoutTimer; //请求超时判断
                    int timeCounter = 0;  //计时器

                    // Counts elapsed seconds and cancels the timer once the request limit is reached
                    final Handler timeoutHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // what == 1 is the once-a-second tick posted by RequestTimeoutTask.
                            if (msg.what == 1) {
                                timeCounter++;
                                // timeCounter counts seconds, so timeCounter*1000 is milliseconds:
                                // UPLOAD_FILE stops at 800000 (the 800th tick), every other method
                                // at 80000 (the 80th tick). Because the test is equality, it
                                // matches on exactly one tick.
                                if (((handler.serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE) && (timeCounter * 1000 == 800000)) || ((handler.serviceTag.getMethod() != SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE) && (timeCounter * 1000 == 80000))) {
                                    // If success or failure has already cleared the timer, nothing
                                    // happens. Otherwise the timer stops and the user sees a
                                    // toast; the HTTP request itself is left to finish or fail.
                                    if (timeoutTimer != null) {
                                        timeoutTimer.cancel();
                                        timeoutTimer = null;
                                        timeCounter = 0;
                                        if (canShowToast(handler.context)) {
                                            Toast.makeText(handler.context, "服务请求超时，请重试～", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            super.handleMessage(msg);
                        }
                    };

                    @Override
                    public void onStart() {
                        // The loading widget is shown only for a live Activity context, since a
                        // finishing Activity cannot host it.
                        if (handler.ifNeedLoadingView && (handler.context instanceof Activity)) {
                            if (handler.context != null && !((Activity) handler.context).isFinishing()) {
                                SZLoadWidget.show(handler.context);
                            }

                        }
                        // A daemon timer does not keep the process alive. The first tick comes
                        // after 1 s and then one every second until it is cancelled.
                        timeoutTimer = new Timer(true);
                        timeoutTimer.schedule(new RequestTimeoutTask(), 1000, 1000);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (handler.ifNeedLoadingView) {
                            SZLoadWidget.dismiss(handler.context);
                        }

                        // Stopping the timer before parsing means no timeout toast can appear for
                        // a reply that has already arrived.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                            timeCounter = 0;
                        }
                        // A success with a null body delivers nothing to either callback.
                        if (responseBody != null) {
                            // Matching is a substring test on the URL. Report pages get their raw
                            // bytes in an SZReportPageResponse, with null as the third argument.
                            if (handler.serviceTag.getUrl().contains(SZCustomServiceEnum.reportPage.getUrl())) {
                                //pagehtml report
                                SZReportPageResponse response = new SZReportPageResponse();
                                response.responseBody = responseBody;
                                handler.serviceHandlerResponse(callback, response, null);
                            } else {
                                // Decodes with the platform default charset, which is UTF-8 on
                                // Android.
                                String jsonString = new String(responseBody);
                                Log.d(LOG_TAG, jsonString);

                                try {

                                    SZJSONObject jsonObject = new SZJSONObject(jsonString);
                                    // SZJSONObject.getString returns "" for a missing key. So a
                                    // reply without SZ_HEAD, such as {"errorCode":"0000000"},
                                    // falls through to the errorCode branch below.
                                    String headString = jsonObject.getString("SZ_HEAD").toString();

                                    if (!headString.isEmpty()) {
                                        // SZ_HEAD is read back as text and parsed again into its
                                        // own object.
                                        SZJSONObject headJSONObject = new SZJSONObject(headString);
                                        String resultCode = headJSONObject.getString("RESP_CODE").toString();
                                        String resultMessage = headJSONObject.getString("RESP_MSG").toString();

                                        if (resultCode.equals(SUCCEED_CODE)) {
                                            Log.d(LOG_TAG, handler.serviceTag.getOutput());
                                            SZResponse result = new SZResponse();
                                            // This is a substring test on the whole raw reply, not
                                            // a key lookup. Class.forName throws
                                            // ClassNotFoundException for an unknown output name,
                                            // which the catch below reports.
                                            if (jsonString.contains("SZ_BODY")) {
                                                //body
                                                String bodyString = jsonObject.getString("SZ_BODY").toString();
                                                Class<?> outputClass = Class.forName(handler.serviceTag.getOutput());
                                                if (bodyString != "null") {
                                                    // The output class must extend SZResponse, or the
                                                    // cast fails. The ClassCastException is not among
                                                    // the exceptions caught here.
                                                    result = (SZResponse) gson.fromJson(bodyString, outputClass);
                                                }
                                            }

                                            // Without a body, result is the empty SZResponse
                                            // created above, carrying only code and message.
                                            if (result != null) {
                                                result.code = resultCode;
                                                result.message = resultMessage;

                                                if (jsonString.contains("SZ_BODY")) {
                                                    // SZJSONObject.getJSONObject returns null when
                                                    // SZ_BODY is not a JSON object, for example an
                                                    // array, so resultJsonObject can be null.
                                                    result.resultJsonObject = jsonObject.getJSONObject("SZ_BODY");
                                                }

                                                handler.serviceHandlerResponse(callback, result, null);
                                            }
                                        } else {
                                            //请求错误
                                            SZException serviceError = new SZException();
                                            serviceError.setCode(resultCode);
                                            serviceError.setCodeMessage(resultMessage);
                                            callback.checkErrorResponseStatus(resultCode, resultMessage, jsonString, serviceError);
                                        }
                                    } else {
                                        // This is the second envelope shape:
                                        // errorCode/errorMessage at top level, success "0000000",
                                        // and the payload under "data".
                                        String resultCode = jsonObject.getString("errorCode").toString();
                                        String resultMessage = jsonObject.getString("errorMessage").toString();

                                        if (resultCode.equals("0000000")) {
                                            Log.d(LOG_TAG, handler.serviceTag.getOutput());
                                            SZResponse result = new SZResponse();
                                            // A substring test, so "data" appearing anywhere in
                                            // the text, even inside a value, takes this branch.
                                            if (jsonString.contains("data")) {
                                                //body
                                                String bodyString = jsonObject.getString("data").toString();
                                                Class<?> outputClass = Class.forName(handler.serviceTag.getOutput());
                                                if (bodyString != "null") {
                                                    result = (SZResponse) gson.fromJson(bodyString, outputClass);
                                                }
                                            }

                                            if (result != null) {
                                                result.code = resultCode;
                                                result.message = resultMessage;

                                                if (jsonString.contains("data")) {
                                                    result.resultJsonObject = jsonObject.getJSONObject("data");
                                                }

                                                handler.serviceHandlerResponse(callback, result, null);
                                            }
                                        } else {
                                            //请求错误
                                            SZException serviceError = new SZException();
                                            serviceError.setCode(resultCode);
                                            serviceError.setCodeMessage(resultMessage);
                                            callback.checkErrorResponseStatus(resultCode, resultMessage, jsonString, serviceError);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.checkErrorResponseStatus("", "", jsonString, e);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    callback.checkErrorResponseStatus("", "", jsonString, e);
                                }
                            }

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Empty defaults are what the callback receives when the error body cannot
                        // be parsed.
                        String errorCode = "";
                        String errorMessage = "";
                        if (handler.ifNeedLoadingView && (handler.context instanceof Activity)) {
                            SZLoadWidget.dismiss(handler.context);
                        }

                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                            timeCounter = 0;
                        }

                        if (responseBody != null) {
                            // A 500 with a body only shows a toast, and only if ifNeedErrorAlert
                            // is set and the context allows it; the callback is not called.
                            if (statusCode == 500) {
                                if (canShowToast(handler.context)) {
                                    if (handler.ifNeedErrorAlert) {
                                        Toast.makeText(handler.context, "网络异常，请稍后重试～", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                String errorString = new String(responseBody);
                                Log.d(LOG_TAG, errorString);

                                SZException serviceError = new SZException();
                                try {
                                    // Other error statuses expect a JSON body with code and
                                    // message. org.json getString throws if either is missing,
                                    // leaving the empty defaults and a bare SZException. The
                                    // callback is called either way.
                                    JSONObject errorObject = new JSONObject(errorString);
                                    errorCode = errorObject.getString("code");
                                    errorMessage = errorObject.getString("message");

                                    serviceError.setCode(errorCode);
                                    serviceError.setCodeMessage(errorMessage);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                callback.checkErrorResponseStatus(errorCode, errorMessage, errorString, serviceError);
                            }
                        } else {
                            // No body, as when the connection fails, shows a toast regardless of
                            // ifNeedErrorAlert, and no callback is made.
                            if (canShowToast(handler.context)) {
                                Toast.makeText(handler.context, "连接失败，请检查你的网络设置～", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // Runs on the Timer's thread and only posts what=1, so all counting and
                    // toasting happen on timeoutHandler's thread.
                    class RequestTimeoutTask extends TimerTask {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            timeoutHandler.sendMessage(message);
                        }
                    }
                };

                return responseHandler;

            }
        };

        httpClient.onRunHttpRequest();
    }

    /**
     * Acts only when the handler returned no request. It loads the class named by
     * serviceTag.getInput() by reflection and instantiates it. Lookup or construction errors are
     * printed and swallowed, so serviceStart goes on either way.
     */
    private static void setRequestHeader(SZRequest request, SZServiceHandler handler) {
        if (request == null) {
            Class<?> inputClass;
            try {
                inputClass = Class.forName(handler.serviceTag.getInput());
                try {
                    SZRequest requestInstance = (SZRequest) inputClass.newInstance();

                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
