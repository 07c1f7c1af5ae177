/*
 * Callbacks a network call reports to: a success with its parsed object, a failure with the raw
 * response, and a server error status.
 */
package com.jalnenix.shanzhen.service.network;

import com.jalnenix.shanzhen.service.business.bean.SZRootBean;
import com.jalnenix.shanzhen.service.business.model.SZObject;

public interface SZNetworkCallback {

    void onSucceeded(SZRootBean bean, SZObject responseObject);

    void onFailed(SZRootBean bean, String responseString, Throwable throwable);

    void checkErrorResponseStatus(String status, String errorMessage, String content, Throwable error);
}
