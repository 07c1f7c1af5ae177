/*
 * Follows the same descriptor contract as SZCommonServiceEnum, except that each constant carries
 * an absolute URL that getUrl returns unchanged, so a call can target a host other than the common
 * API host. Its single constant, reportPage, fetches by GET with form encoding and routes to
 * SZCustomServiceHandler.
 */
package com.jalnenix.shanzhen.service.business.serviceEnum;

import com.jalnenix.shanzhen.service.business.SZServiceConfig;

public enum SZCustomServiceEnum implements SZServiceEnum {

    reportPage("https://asgard.healthapp.example/sz-medical-gi/reportimg/getimg.htm", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZReportPageRequest", "SZReportPageResponse", "SZCustomServiceHandler"),
    ;

    private String url;
    private SZServiceConfig.HTTPMethodEnum method;
    private String type;
    private String input;
    private String output;
    private String handler;

    SZCustomServiceEnum(String url, SZServiceConfig.HTTPMethodEnum method, String type, String input, String output, String handler) {
        this.url = url;
        this.method = method;
        this.type = type;
        this.input = input;
        this.output = output;
        this.handler = handler;
    }

    public SZServiceConfig.HTTPMethodEnum getMethod() {
        return this.method;
    }

    /**
     * No host prefix is added here, unlike SZCommonServiceEnum.getUrl, so url must already be
     * complete.
     */
    public String getUrl() {
        return this.url;
    }

    public String getType() {
        return this.type;
    }


    public String getInput() {
        return "com.jalnenix.shanzhen.service.business.model.request." + this.input;
    }

    public String getOutput() {
        return "com.jalnenix.shanzhen.service.business.model.response." + this.output;
    }

    public String getHandler() {
        return "com.jalnenix.shanzhen.service.business.serviceHandler." + this.handler;
    }
}
