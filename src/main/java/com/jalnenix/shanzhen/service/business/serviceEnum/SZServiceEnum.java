/*
 * Defines the contract for a service descriptor: HTTP method, URL, body encoding, and fully
 * qualified request, response and handler class names, implemented by SZCommonServiceEnum and
 * SZCustomServiceEnum.
 */
package com.jalnenix.shanzhen.service.business.serviceEnum;

import com.jalnenix.shanzhen.service.business.SZServiceConfig;

public interface SZServiceEnum {

    public SZServiceConfig.HTTPMethodEnum getMethod();

    public String getUrl();

    public String getType();

    public String getInput();

    public String getOutput();

    public String getHandler();
}
