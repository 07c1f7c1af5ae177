package com.jalnenix.shanzhen.service.business.serviceHandler;

import android.content.Context;

import com.jalnenix.shanzhen.service.business.bean.SZRootBean;
import com.jalnenix.shanzhen.service.business.model.request.SZRequest;
import com.jalnenix.shanzhen.service.business.model.response.SZResponse;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZServiceEnum;
import com.jalnenix.shanzhen.service.network.SZNetworkCallback;

/**
 * Base of the handlers named by the service enums. SZNetwork creates one by class name with the
 * no-argument constructor and fills the fields before dispatch.
 */
public abstract class SZServiceHandler {

    public SZServiceEnum serviceTag;
    public Context context;
    public SZRootBean bean;
    public boolean ifNeedLoadingView;
    public boolean ifNeedErrorAlert;

    public SZServiceHandler() {
    }

    /**
     * Builds the request parameters for serviceTag, stores them on the bean and returns the
     * request object used (null when the service has none).
     */
    public abstract SZRequest serviceHandlerRequest();

    /**
     * Receives a successful response and passes it on to the callback.
     */
    public abstract void serviceHandlerResponse(SZNetworkCallback networkCallback, SZResponse response, Throwable throwable);
}
