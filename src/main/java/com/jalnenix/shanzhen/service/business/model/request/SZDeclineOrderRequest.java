/*
 * Request naming an order and a doctor, with a reason type and text for refusing the order.
 */
package com.jalnenix.shanzhen.service.business.model.request;

public class SZDeclineOrderRequest extends SZRequest {

	public String orderCode;
	public String doctorCode;
	public String refuseReasonType;
	public String refuseReason;
}
