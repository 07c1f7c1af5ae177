/*
 * Base request whose user id and token every subclass inherits.
 */
package com.jalnenix.shanzhen.service.business.model.request;

import com.jalnenix.shanzhen.service.business.model.SZObject;

public class SZRequest extends SZObject {

	public String szUserId;
	public String szUserToken;
}
