package com.jalnenix.shanzhen.service.business.bean;

import com.jalnenix.shanzhen.service.business.model.request.SZReportPageRequest;

/**
 * Bean for SZCustomServiceEnum calls; SZCustomServiceHandler reads reportPageRequest.
 */
public class SZCustomBean extends SZRootBean {

    public SZReportPageRequest reportPageRequest;
}
