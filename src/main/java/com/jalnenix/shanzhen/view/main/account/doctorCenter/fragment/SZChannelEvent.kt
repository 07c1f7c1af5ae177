package com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment

/**
 * Page event for the channel tabs. This fragment always posts pageNo 1 together with the two
 * report counts.
 */
class SZChannelEvent(val pageNo: Int,
                     val totalCount: Int, //当前渠道类型总PDF报告数量
                     val monthCount: Int)   //当前渠道类型本月阅读PDF报告数量
