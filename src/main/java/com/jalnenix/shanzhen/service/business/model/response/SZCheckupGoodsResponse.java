/*
 * Checkup goods grouped into three separate lists under one data object. Each item has codes,
 * display text, prices as strings and a report-audio flag.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZCheckupGoodsResponse extends SZResponse {

	public GoodData data;

	public class GoodData {
		public ArrayList<CheckupGoodItem> goods1;
		public ArrayList<CheckupGoodItem> goods2;
		public ArrayList<CheckupGoodItem> goods3;
	}

	public class CheckupGoodItem {
		public String goodsCode;// 商品编码
		public String activityCode;// 活动编码
		public String goodsName;// 商品名称

		public String goodsImageUrl;
		public String goodsSubtitle;// 商品副标题

		public String originPriceStr;// 原价
		public String activityPriceStr; // 优惠活动的终价

		/**
		 * Primitive int, so an absent value reads as 0, which is not the supported value 1.
		 */
		public int reportMediaEnable;// 是否支持听报告:1支持
	}
}
