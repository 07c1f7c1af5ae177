/*
 * Paged list of report orders, with the total size and a count for the current month.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZInsuranceChannelResponse extends SZResponse {

    public ArrayList<InsuranceChannelItem> resultList;

    public int pageSize;
    public int currentPage;
    public int allSize;
    public int currMonthSize;// 本月报告量:0代表不显示

    public class InsuranceChannelItem {
        public String orderCode;
        public String examOrderCode;// 检查编号
        /**
         * Only 10 and 40 are listed; statusDesc holds the text description alongside.
         */
        public int szStatus;// 报告状态（科外机构使用）：10待服务/40已完成
        public String statusDesc;// 状态说明

        public String userName;
        public String finalTime;// 报告解读最终完成时间
    }
}
