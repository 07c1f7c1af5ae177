/*
 * Base response that every subclass inherits, with a status code, a message and a JSON object.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import com.jalnenix.shanzhen.service.business.model.SZObject;
import com.jalnenix.shanzhen.service.utils.SZJSONObject;

public class SZResponse extends SZObject {

	public String code;
	public String message;

	public SZJSONObject resultJsonObject;
}
