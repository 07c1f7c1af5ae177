/*
 * Request naming the parent tag code whose child tags are wanted.
 */
package com.jalnenix.shanzhen.service.business.model.request;

public class SZWenDaTagRequest extends SZRequest {

    public String parentTagCode;
}
