/*
 * Base class for one service call: it builds and sends a single asynchronous HTTP request whose
 * URL, HTTP method and body style come from the service tag, with parameters taken from the shared
 * bean. onRunHttpRequest drives the flow and evaluates its arguments left to right, so the
 * client's timeout and cookie header are set before headers, body and parameters are built.
 * Subclasses supply the response handler. The body builder calls getRequestParams itself, so the
 * platform and version entries are present before serialisation.
 */
package com.jalnenix.shanzhen.service.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil;
import com.jalnenix.shanzhen.service.business.SZServiceConfig;
import com.jalnenix.shanzhen.service.business.bean.SZRootBean;
import com.jalnenix.shanzhen.service.business.model.request.SZRequest;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZServiceEnum;
import com.jalnenix.shanzhen.service.business.serviceHandler.SZServiceHandler;
import com.jalnenix.shanzhen.service.utils.SZJSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public abstract class SZHTTPClient implements SZHTTPClientInterface {
    private static final String LOG_TAG = "SZHTTPClient";
    /**
     * Decides the URL, the HTTP method and, for POST, whether the body is JSON; copied from the
     * handler at construction.
     */
    private SZServiceEnum serviceTag;


    private Gson gson = new Gson();

    public SZRootBean bean;
    public SZRequest requestModel;

    private Context context;

    /**
     * The override only delegates to the superclass, so request creation is unchanged from the
     * library's.
     */
    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient(){
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
        }
    };

    private static final String KEY_STORE_PASSWORD = "KEY_STORE_PASSWORD_PLACEHOLDER";
    private static final String KEY_STORE_TYPE_BKS = "bks";


    /**
     * Handles of requests started by onRunHttpRequest; getRequestHandles returns this live list,
     * not a copy.
     */
    private final List<RequestHandle> requestHandles = new LinkedList<>();

    public List<RequestHandle> getRequestHandles()
    {
        return requestHandles;
    }

    public void addRequestHandle(RequestHandle requestHandle)
    {
        if(requestHandle != null) {
            requestHandles.add(requestHandle);
        }
    }

    /**
     * Builds a fresh list on each call: gzip and deflate are accepted, and the user agent comes
     * from the device utility.
     */
    public List<Header> getRequestHeadersList()
    {
        List<Header> list = new ArrayList();
        list.add(new BasicHeader("Accept-Encoding","gzip, deflate"));
        list.add(new BasicHeader("user-agent",SZDeviceUtil.INSTANCE.getCurrentUserAgent()));
        return list;
    }


    public SZHTTPClient(SZServiceHandler handler, SZRequest requestModel) {
        this.serviceTag = handler.serviceTag;
        this.context = handler.context;
        this.bean = handler.bean;
        this.requestModel = requestModel;
    }

    public void onRunHttpRequest() {


        // A null handle, as when an upload body fails to build, is not recorded.
        addRequestHandle(executeRequest(getAsyncHttpClient(), serviceTag.getUrl(), getRequestHeaders(), getRequestEntity(), getResponseHandler(), getRequestParams()));
    }

    public void onCancelHttpRequest() {
        // Cancels every request of this instance's own client, interrupting ones already running;
        // other SZHTTPClient instances have separate clients.
        asyncHttpClient.cancelAllRequests(true);
    }


    /**
     * Reconfigures the client on every call: uploads get 800000 ms (800 s) and all other methods
     * 80000 ms (80 s). A cookie header is added only when a non-empty string has been set through
     * SZCookieUtils.setCookie.
     */
    public AsyncHttpClient getAsyncHttpClient() {
        if (serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE) {
            asyncHttpClient.setTimeout(800000);
        } else {
            asyncHttpClient.setTimeout(80000);
        }

        if(SZCookieUtils.getCookie()!=null&&!SZCookieUtils.getCookie().isEmpty()){
            asyncHttpClient.addHeader("cookie", SZCookieUtils.getCookie());
        }

        return asyncHttpClient;
    }

    @Override
    public Header[] getRequestHeaders() {
        List<Header> list = getRequestHeadersList();

        return list.toArray(new Header[list.size()]);
    }

    @Override
    public HttpEntity getRequestEntity() {

        // Uploads build a multipart entity in executeRequest and GET sends its parameters in the
        // query string, so neither needs a body here.
        if (serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE || serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.GET) {
            return null;
        }

        HttpEntity httpEntity = null;
        String jsonStr = "";
        try {
            RequestParams requestParams = getRequestParams();
            Log.d(LOG_TAG, serviceTag.getUrl());
            // Gson serialises the whole RequestParams object, and only the JSON under its
            // urlParams field becomes the body, so entries held in other fields of that object are
            // not sent. A JSONException leaves jsonStr empty.
            jsonStr = new SZJSONObject(gson.toJson(requestParams)).getString("urlParams").toString();
            Log.d(LOG_TAG, "body of " + jsonStr.length() + " characters");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.POST_JSON) {
            try {
                // POST_JSON sends a form body with one field: a params JSON of {"a":"1"} becomes
                // data=%7B%22a%22%3A%221%22%7D.
                jsonStr = "data=" + URLEncoder.encode(jsonStr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        Log.d(LOG_TAG, "body of " + jsonStr.length() + " characters");

        if (jsonStr != null) {
            httpEntity = new StringEntity(jsonStr, "UTF-8");
        }

        return httpEntity;
    }

    @Override
    public RequestParams getRequestParams() {
        // Adds szpl=android and the client version to the bean's own params object, so the bean
        // keeps them; repeated calls just overwrite the same keys.
        RequestParams requestParams = bean.getRequestParams();

        if(requestParams!=null) {
            requestParams.put("szpl", "android");
            requestParams.put("version", SZServiceConfig.CLIENT_VERSION);
        }

        // GET and uploads always need a params object, so an empty one is created and stored on
        // the bean, and later calls get that same instance. Other methods may get null.
        if (serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.GET || serviceTag.getMethod() == SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE) {
           if(requestParams == null)
           {
               requestParams = new RequestParams();
               bean.setRequestParams(requestParams);
           }
        }
        return requestParams;
    }




    @Override
    public RequestHandle executeRequest(AsyncHttpClient asyncHttpClient, String url, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler, RequestParams requestParams) {

        // A socket factory is built, and the key store reloaded, on every request.
        asyncHttpClient.setSSLSocketFactory(getSocketFactory());

        RequestHandle requestHandle = null;

        // The common query suffix is appended to every service URL before dispatch.
        url =  url + SZServiceConfig.api_query;

        Log.d(LOG_TAG, url);
        switch (serviceTag.getMethod()) {
            case POST:
                // Only a service type of exactly "json" sends the prepared entity; any other POST
                // sends the params as a form and passes no per-request headers.
                if("json".equals(serviceTag.getType())){
                    requestHandle = asyncHttpClient.post(context, url, headers, entity, "application/json", responseHandler);
                }else {
                    requestHandle = asyncHttpClient.post(context, url, requestParams, responseHandler);
                }
                break;
            case POST_JSON:
                requestHandle = asyncHttpClient.post(context, url, headers, entity, "application/x-www-form-urlencoded", responseHandler);
                break;
            case UPLOAD_FILE:
                // Forces multipart even without files. The content type is read from the built
                // entity so it carries the boundary, and the response handler is passed in for
                // upload progress. An IOException leaves the handle null.
                requestParams.setForceMultipartEntityContentType(true);
                try {
                    entity = requestParams.getEntity(responseHandler);
                    requestHandle = asyncHttpClient.post(context, url, headers, entity, entity.getContentType().getValue(), responseHandler);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            case GET:
                requestHandle = asyncHttpClient.get(context, url, headers, requestParams, responseHandler);
                break;
            default:
                // Any other method is sent like a JSON POST.
                requestHandle = asyncHttpClient.post(context, url, headers, entity, "application/json", responseHandler);
                break;
        }
        return requestHandle;
    }

    /**
     * Exceptions at each step are printed rather than thrown, so the caller receives whatever
     * factory was built. The resource stream is closed in finally and any close error is ignored.
     */
    private SSLSocketFactory getSocketFactory() {
        // Loads the bundled .bks key store and builds the socket factory from it
        KeyStore keyStore = null;
        SSLSocketFactory socketFactory = null;
        try {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE_BKS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        InputStream inputStream = null;
        try {
            try{
                inputStream = context.getResources().openRawResource(R.raw.shanzhen);
                keyStore.load(inputStream,KEY_STORE_PASSWORD.toCharArray());
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                try {
                    inputStream.close();
                }catch (Exception e){}
            }

            socketFactory = new SSLSocketFactory(keyStore, KEY_STORE_PASSWORD);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        return socketFactory;
    }

}
