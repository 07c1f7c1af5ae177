package com.jalnenix.shanzhen.service.business.bean;

import com.loopj.android.http.RequestParams;

/**
 * Base of the beans handed to SZNetwork. Callers switch off the loading view or the error alert
 * for one call; the handler stores the request parameters it builds here.
 */
public class SZRootBean {

    /**
     * Both default to true; callers only ever set them to false to make a call silent.
     */
    public boolean ifNeedLoadingView = true;
    public boolean ifNeedErrorAlert = true;

    private RequestParams requestParams;

    public RequestParams getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }
}
