/*
 * Request for a report page, carrying a signature, an exam order code and a consult flag.
 */
package com.jalnenix.shanzhen.service.business.model.request;

public class SZReportPageRequest extends SZRequest {

	public String n;
	public String sign;
	public String f;

	public String examOrderCode;
	public Integer isExamConsult;// 是否检查咨询/是的/不是的
}
