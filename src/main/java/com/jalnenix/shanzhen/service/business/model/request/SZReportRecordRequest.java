/*
 * Request linking an audio file path and duration to an order and a doctor.
 */
package com.jalnenix.shanzhen.service.business.model.request;

public class SZReportRecordRequest extends SZRequest {

	public String orderCode;
	public String doctorCode;
	public String audioDuration;
	public String filePath;
}
