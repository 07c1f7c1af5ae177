/*
 * Detail of one consultation order: the question and its images, amounts as strings, payment state
 * and business type.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZAskOrderDetailResponse extends SZResponse {

	public String orderCode;
	public String orderStatus;
	public String remark;
	
	public int questionType;// 咨询类型:1图文/2语音/4文章/1234图文语音文章
	public String questionContent;
	public ArrayList<String> questionImageUrl;
	
	public String orderAmtStr;// 订单金额,字符串
	public String discountAmtStr;
	public String createTime;
    public String payChannel;// 支付方式
    /**
     * Primitive int defaulting to 0, so an absent value reads as pending payment.
     */
    public int payStatus;// 支付状态:0待支付/1支付成功
    public String payTimeStr;// 支付时间
	public int orderBizType;// 订单业务类型:101图文咨询/102语音咨询/201检查咨询
}
