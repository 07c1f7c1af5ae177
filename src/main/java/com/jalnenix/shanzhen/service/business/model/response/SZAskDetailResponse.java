/*
 * Consultation detail: order status, remark, the doctor's portrait and the list of dialogue
 * records.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZAskDetailResponse extends SZResponse {

	public Integer orderStatus;
	public String remark;
	public String doctorHeadPortrait;
	public ArrayList<AskDetailItem> dialogueRecord;

	/**
	 * Non-static inner class, so creating an item by hand needs an enclosing response instance.
	 */
	public class AskDetailItem {
		public Integer dialogueId;
		public Integer audioDuration;// 语音时长
		public String dialogueAudioUrl;// 语音路径
		public String dialogueImageUrl;// 图片路径
		public String dialogueContent;// 文字对话
		public String dialogueSource;// 对话方:1患者/2医生/4预设定
		public String createTimeStr;// 创建时间
	}
}
