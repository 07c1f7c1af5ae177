/*
 * Full view of one question order: the question with its abnormal report items, the answer and
 * assignment details, the tag list and the recommended add-on goods. Tag items and recommended
 * goods use static nested types, so answer requests can reuse them directly.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZQuestionDetailResponse extends SZResponse {

    public QuestionDetail questionDetailInfo;
    public AnswerDetail answerInfo;

    public ArrayList<TAG_Item> tagList;
    public ArrayList<SZAdditiveItemResponse.Additive_Item> recommendList;

    /**
     * Non-static inner class, like AnswerDetail, so instances need an outer response;
     * ReportAbnormalItem and TAG_Item are static and need none.
     */
    public class QuestionDetail {

        public String orderCode;
        public String createTime;// 订单时间
        public String questionContent;// 问题内容

        public String assignId;
        /**
         * Listed codes are 1, 2 and 4; an absent value reads as 0, which matches none of them.
         */
        public int gender;// 性别:1男性/2女性/4未知性别`
        public String ageGroup;

        public String relatedReportCode;// 关联报告编号（用于大图）
        /**
         * Held as a string, so compare it with "10", "20" and the other codes as text, not as
         * ints.
         */
        public String questionStatus;// 订单问题状态:10待回复/20已分配/30已回复/40已完成
        public String questionStatusDesc;
        public String memberCode;// 用户编号（用于小图）

        public String preciousChosen; // 精品标识:1是/0否

        public ArrayList<ReportAbnormalItem> reportAbnormalItems;
    }

    public static class ReportAbnormalItem {
        public String detailId;
        public String reportItemName;// 名字
        public String reportCheckValue;// 数值
        public String reportStandardValue;// 范围
        public String reportItemUnit;// 单位
    }

    public class AnswerDetail {
        public String orderCode;
        public String createTime;// 创建时间
        public String updateTime;
        public String szStatus;// 状态

        public String assignId;
        public String assignTime;// 分配时间
        public String assignMode;// 分配方式:1手动/2自动
        public String assignUserCode;
        public String assignUserName;

        public String answerContent;// 回复内容
        public String answerTime;// 回复时间

        public String voiceAnswerFilePath;// 语音表达路径
        public String answerVoiceUrl;// 语音回复url
        public String answerVoiceLength;// 语音回复时长

        public String commentRating;
        public String commentTime;

        public String refuseReasonType;
        public String refuseReason;
        public String answerDoctorCode;
    }

    /**
     * A different type from the non-static TAG_Item in the tag response even though the fields
     * match, so values must be copied field by field between them.
     */
    public static class TAG_Item {

        public String tagCode;
        public String tagName;
    }
}
