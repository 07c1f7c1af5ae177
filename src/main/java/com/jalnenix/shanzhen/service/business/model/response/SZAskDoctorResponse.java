/*
 * List of doctors offered for a consultation, plus a flag saying whether it is free.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZAskDoctorResponse extends SZResponse {

	public boolean isFree;
	public ArrayList<DoctorItem> doctorList;

	public class DoctorItem {
		public String doctorName;
		public String doctorCode;
		public String institCode;// 机构编码
		public String institGrade;// 机构级别:2级/3级
		public String deptCode;// 科室编码
		public String headPortrait;
		/**
		 * Integer count of fen, so 1990 means 19.90 yuan.
		 */
		public Integer price;// 价格（分）
		public String priceStr;
	}
}
