/*
 * Response that carries a single text message about conflicting add-on choices.
 */
package com.jalnenix.shanzhen.service.business.model.response;

public class SZAdditiveMutexResponse extends SZResponse {

    public String mutex_info;// 积分方案和营养调理方案不能同时添加
}
