/*
 * Inbox page holding paging counts and a list of messages, each tied to an order with a type,
 * detail text and push time.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZDoctorInboxResponse extends SZResponse {

	public PageInfo PAGER_D;
	public ArrayList<MessageItem> MESSAGE_D;

	public class PageInfo {
		public int currentPage;
		public int pageSize;
		public int totalPage;
		public int totalData;
	}

	public class MessageItem {
		/** 消息类型:1新订单/2改期(表示重新回答)/3.改期取消订单/4改期通过 */
		public int messageType;
		public String orderCode;
		public String messageDetail;
		public String pushTime;// 推送时间
	}
}
