/*
 * Builds the form parameters for the report page call. serviceHandlerRequest takes the
 * SZCustomBean and tag from the SZServiceHandler base, puts the user id and token from
 * SZDataManagerUtil and the f, n and sign fields of reportPageRequest into a RequestParams stored
 * on the bean, and returns that request. serviceHandlerResponse hands the bean and the response to
 * onSucceeded.
 */
package com.jalnenix.shanzhen.service.business.serviceHandler;

import com.loopj.android.http.RequestParams;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.service.business.bean.SZCustomBean;
import com.jalnenix.shanzhen.service.business.model.request.SZReportPageRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZRequest;
import com.jalnenix.shanzhen.service.business.model.response.SZResponse;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCustomServiceEnum;
import com.jalnenix.shanzhen.service.network.SZNetworkCallback;

public class SZCustomServiceHandler extends SZServiceHandler {

    @Override
    public SZRequest serviceHandlerRequest() {

        SZCustomBean bean = (SZCustomBean)this.bean;
        SZCustomServiceEnum tag = (SZCustomServiceEnum)this.serviceTag;

        // stays null for tags without a request
        SZReportPageRequest reportPageRequest = null;

        switch (tag){
            case reportPage: {
                //SZReportPageRequest
                reportPageRequest = bean.reportPageRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // f, n and sign are copied as they are. reportPageRequest must be set on the bean,
                // or reading its fields throws NullPointerException.
                params.put("f" , bean.reportPageRequest.f);
                params.put("n" ,bean.reportPageRequest.n);
                params.put("sign" ,bean.reportPageRequest.sign);
                bean.setRequestParams(params);
            }
            break;
        }
        return reportPageRequest;
    }

    @Override
    public void serviceHandlerResponse(SZNetworkCallback networkCallback, SZResponse response , Throwable throwable) {

        SZCustomServiceEnum tag = (SZCustomServiceEnum)this.serviceTag;

        switch (tag){
            case reportPage:{
            }
            break;
        }

        // The callback gets the bean and the response whatever the tag is.
        networkCallback.onSucceeded(this.bean , response);
    }
}
