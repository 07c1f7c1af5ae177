/*
 * Response with no fields beyond the base code, message and JSON object.
 */
package com.jalnenix.shanzhen.service.business.model.response;

public class SZCommonResponse extends SZResponse {

}
