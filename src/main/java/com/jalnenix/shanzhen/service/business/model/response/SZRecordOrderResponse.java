/*
 * Recorded reading of one exam order: the examinee, order and exam codes, read time, audio info,
 * status with description, display flags and report source flags.
 */
package com.jalnenix.shanzhen.service.business.model.response;

public class SZRecordOrderResponse extends SZResponse {

    public String examineeName;
    public String serviceOrderCode;// 订单编码
    public String examOrderCode;// 检查编码
    public String doctorCode;
    public String doctorReadTime;// 读片时间,yyyy-MM-dd HH:mm:ss
    /**
     * Held as a string, so "0" means no audio has been generated yet; parse it before comparing it
     * as a number.
     */
    public String audioDuration;// 指音频长度（秒），0代表未生成
    public String voiceOriginFilePath;// 语音文件路径
    public int status;// 10待服务/20已生效待诊/30诊中/40已完成/90已废弃
    public String doctorStatusDesc;
    public int reportShowType; // 等待显示弹框:0不需要弹框显示/1需要
    public int isSame;// 本人检查:0不是/1是
    public SourceInfo sourceResponse;
    public Boolean exposeBrand;

}
