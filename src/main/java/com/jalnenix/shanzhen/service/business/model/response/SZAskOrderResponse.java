/*
 * One page of consultation orders together with paging info. PageInfo uses boxed Integers, so
 * absent counts stay null and must be checked before unboxing.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZAskOrderResponse extends SZResponse {

	public PageInfo pager;
	public ArrayList<AskOrderItem> orderList;

	public class PageInfo {
		public Integer currentPage;
		public Integer pageSize;
		public Integer totalPage;
		public Integer totalData;
	}

	/**
	 * Each entry summarises one order, with amount and time already held as display strings.
	 */
	public class AskOrderItem {
		public Integer orderStatus;// 订单状态：10生效待诊/20待诊断/30已诊断/40已完成
		public String doctorName;
		public String deptName;// 科室
		public String orderCode;

		public Integer questionStatus;// 答疑回答状态:0无回复/1有回复
		public String questionContent;// 问题关键内容

		public Integer payStatus;// 支付状态：0待支付/1已支付
		public String orderAmtStr;// 订单金额（元）
		public String createTimeStr;// 订单时间，yyyy-MM-dd HH:mm:ss

		public String headPortrait;
	}
}
