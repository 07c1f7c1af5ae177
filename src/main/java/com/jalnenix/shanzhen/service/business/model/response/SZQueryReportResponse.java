/*
 * Report lookup result holding file info with a page count, an access signature and the order
 * code.
 */
package com.jalnenix.shanzhen.service.business.model.response;

public class SZQueryReportResponse extends SZResponse {

	public ReportInfo REPORT_FILE_BO;
	public String REPORT_ACCESS_SIGN;// 查报告的Sign，用于后续查询，也可用于长链接场景
	public String ORDER_CODE;

	public class ReportInfo {
		public String reportId;
		public String reportCode;
		public String reportPages; // 报告页数
	}
}
