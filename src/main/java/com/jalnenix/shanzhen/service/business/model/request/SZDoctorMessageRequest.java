/*
 * Request that identifies a single message by its id.
 */
package com.jalnenix.shanzhen.service.business.model.request;

public class SZDoctorMessageRequest extends SZRequest {

	public String messageId;
}
