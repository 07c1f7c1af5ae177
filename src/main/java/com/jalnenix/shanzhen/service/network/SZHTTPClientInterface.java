/*
 * Steps that SZHTTPClient needs to send one request; it implements all of them except
 * getResponseHandler, which its subclasses provide.
 */
package com.jalnenix.shanzhen.service.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

public interface SZHTTPClientInterface {

    Header[] getRequestHeaders();

    HttpEntity getRequestEntity();

    ResponseHandlerInterface getResponseHandler();

    RequestParams getRequestParams();

    /**
     * Receives the already built pieces and returns a handle for cancellation, or null if nothing
     * was sent.
     */
    RequestHandle executeRequest(AsyncHttpClient asyncHttpClient, String url, Header[] headers, HttpEntity entity,
                          ResponseHandlerInterface responseHandler, RequestParams requestParams);
}
