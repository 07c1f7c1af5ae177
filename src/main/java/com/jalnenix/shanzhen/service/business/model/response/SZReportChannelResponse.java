/*
 * Paged list of exam reports with the doctor's monthly served count and the overall total. Each
 * item holds examinee details, service status and time, audio info, a warning level with warning
 * names, and report source flags.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZReportChannelResponse extends SZResponse {

    public PageInfo PAGER_D;
    public ArrayList<ReportItem> REPORT_D;
    public int MONTH_READ_COUNT_D; // 看报告页面要显示医生本月的已服务量
    public int totalNum;// 全部服务量

    public class ReportItem {
        /**
         * Coded 0 female and 1 male here, unlike the question detail response, where 1 is male and
         * 2 is female.
         */
        public String gender; // 性别：0女/1男
        public String examineeName; // 名字
        public String examOrderCode; // 检查编号
        public int status; // (如果是科外检查，此字段为10待服务/40已完成；如果不是科外检查，此字段如reportReadStatus，要置灰显示的)
        public int isExamConsult; // 是否检查咨询:1是/0否

        public String doctorCode;
        public String doctorStatusDesc; // 问诊状态，10待服务

        public String doctorReadTime; // 服务时间:yyyy-MM-dd HH:mm:ss
        public String doctorReadTimeDesc;// 服务时间   yyyy-MM-dd
        public String audioDuration; // 音频长度（单位秒）
        public String voiceOriginFilePath;// 语音源文件路径
        /**
         * Boxed Boolean, so it can be null as well as true or false.
         */
        public Boolean exposeBrand;// true-可展示关联标签 false-不展示；

        public int reportShowType; // 等待显示弹框:0不需要弹框显示/1需要

        public int reportAssessClass;// 预警等级:0不需展示/1良好-绿/2一般-黄/3关注-橙/4预警-红
        public String reportAssessWarning;// 预警info:最高预警名称;最高预警名称、次高预警名称等2个预警名称

        public SourceInfo sourceResponse;
        public int age;

        public String serviceOrderCode;// 订单编码
	}

    /**
     * A separate type from the PageInfo classes nested in other responses, even though the fields
     * are the same.
     */
    public class PageInfo {
        public int currentPage;
        public int pageSize;
        public int totalPage;
        public int totalData;
    }
}
