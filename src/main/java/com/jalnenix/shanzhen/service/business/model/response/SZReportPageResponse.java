/*
 * Holds the raw bytes of a requested report page.
 */
package com.jalnenix.shanzhen.service.business.model.response;

public class SZReportPageResponse extends SZResponse {

	/** 将请求获取到的图片流或者pdf进行返回 */
    public byte[] responseBody;

}
