/*
 * Login result wrapping the member code, user id and token, a masked mobile number and a doctor
 * flag.
 */
package com.jalnenix.shanzhen.service.business.model.response;

public class SZLoginResponse extends SZResponse {

	public LoginInfo LOGIN_D;

	public class LoginInfo {
		public String szMemberCode;// 闪诊会员号
		/**
		 * These have the same names as the id and token fields on the base request.
		 */
		public String szUserId;
		public String szUserToken;
		public String maskMobile;
		public boolean isDoctor;
	}
}
