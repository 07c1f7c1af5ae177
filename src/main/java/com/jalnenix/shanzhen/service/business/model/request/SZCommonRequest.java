/*
 * General-purpose request with optional fields for phone verification, payment, question
 * submission with images, doctor and institution selection, reminder and consent flags, and
 * paging. Any field left unset stays null.
 */
package com.jalnenix.shanzhen.service.business.model.request;

import java.util.ArrayList;

public class SZCommonRequest extends SZRequest {

	public String mobile;
	public Integer bizType;
	public String verifyCode;

	public String payType;
	public String orderCode;
	public String payOrderCode;

	public Integer contentType;
	public String questionContent;
	public ArrayList<String> imageFiles;

	public String doctorCode;
	public String deptCode;
	public String institCode;
	public String userBirthDay;
	public String userGender;
	public String needRemind;// 是否需要提醒（微信小程序）:1是的/2不需要

    public String protocolCode;

	public String authorizeReportView;// 同意报告展示(孕平安):true/false

	/**
	 * These are boxed Integers, so an unset page size or page number stays null rather than
	 * becoming 0.
	 */
	public Integer pageSize;
	public Integer currentPage;
}
