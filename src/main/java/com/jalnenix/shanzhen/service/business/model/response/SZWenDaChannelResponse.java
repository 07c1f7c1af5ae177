/*
 * Question list with total and replied counts. Each item has the order, contact, question type,
 * status and the answering doctor's code.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZWenDaChannelResponse extends SZResponse {

	public int totalNum;
	public int alreadyAnswerNum;// 已回复量

	public ArrayList<ChannelItem> questionList;

	public class ChannelItem {
		public String orderCode;
		public String contactName;
		public String questionType;// 问题类型

		public String reportOrderCode;// 当前体检报告编号:1:予以展示/2:灰色不可进入
		public String szStatus;
		public String szStatusDesc;

		public String answerDoctorCode;// 需要判断是否能操作（接单、退单和回复）
		/**
		 * A string here, while the top-level count with the same name is an int.
		 */
		public String alreadyAnswerNum;// 当前订单已回复问诊数量
	}
}
