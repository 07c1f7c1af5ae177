package com.jalnenix.shanzhen.view.main.account.doctorCenter.fragment

/**
 * Page event for the channel tabs. Each channel fragment posts its own pageNo (0 report,
 * 1 insurance, 2 questions) together with its two counts.
 */
class SZChannelEvent(val pageNo: Int,
                     val totalCount: Int, //当前渠道类型总PDF报告数量
                     val monthCount: Int)   //当前渠道类型本月阅读PDF报告数量
