/*
 * Paged list of checkup orders. Each entry bundles order info, reservation info and button flags
 * under upper-case keys.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZCheckupOrderResponse extends SZResponse {

    public PageItem PAGE;
    public ArrayList<CheckupOrderItem> LIST;

    /**
     * Carries a single int flag for paging, with no page or total counts.
     */
    public class PageItem {
        public int existNextPage;
    }

    public class CheckupOrderItem {
        public OrderItem ORDER_D;
        public ReserveItem RESERVE_D;
        public BtnItem BUTTON_D;
    }

    public class OrderItem {
        public String orderCode;// 订单编号
        public String goodsName;// 商品名称

        public String createTimeStr;// 创建时间,yyyy-MM-dd HH:mm:ss
        public String orderAmtStr;// 商品金额（元）
        public String saleAmtStr;// 实付金额（元）
    }

    public class ReserveItem {
        public String examineeName;// 受检者名字
        public String institName;// 机构名称
        public String institCode;// 机构编码
        public String institAddr;// 机构地址

        public String reserveDateStr;// 体检预约时间
        public String bloodTime;// 取血管时间
        public String examinationTime;// 离开时间
    }

    /**
     * Each int marks the state of one action for the order. The one documented case uses 0 for not
     * viewable and 1 for viewable, and absent values default to 0.
     */
    public class BtnItem {
        // 已取消
        public int alreadyCancelledButton;
        // 去支付
        public int payButton;
        // 阅读答疑问题
        public int readExamQuestionForListButton;
        // 阅读报告
        public int readExamReportButton;
        // 阅读历史报告:0不可查看/1可查看
        public int readOldExamReportButton;
        // 预约
        public int reserveButton;
    }
}
