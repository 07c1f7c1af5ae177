package com.jalnenix.shanzhen.service.business.bean;

import com.jalnenix.shanzhen.service.business.model.request.SZAdditiveMutexRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZDeclineOrderRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZDoctorInboxRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZReportRecordRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZWenDaAnswerRequest;
import com.jalnenix.shanzhen.service.business.model.request.SZWenDaTagRequest;

/**
 * Bean for SZCommonServiceEnum calls. SZCommonServiceHandler reads the request that belongs to
 * the service: most services use commonRequest, the others their own request below.
 */
public class SZCommonBean extends SZRootBean {

    public SZCommonRequest commonRequest;

    // additiveMutex
    public SZAdditiveMutexRequest additiveMutexRequest;

    // wendaAnswer
    public SZWenDaAnswerRequest wenDaAnswerRequest;

    // wendaTag
    public SZWenDaTagRequest wenDaTagRequest;

    // uploadAudioFile
    public SZReportRecordRequest reportRecordRequest;

    // doctorInbox
    public SZDoctorInboxRequest doctorInboxRequest;

    // declineOrder
    public SZDeclineOrderRequest declineOrderRequest;
}
