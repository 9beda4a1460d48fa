package com.beltara.app.ui.components

/** 报告分享卡的数据描述 */
data class ReportShareCard(
    val title: String,
    val period: String,
    val caption: String,
    val bars: List<ShareBar>,
    val stats: List<Pair<String, String>>,          // 展示数字：标签 to 数值
    val brand: String = "声梦 beltara · AI 为你造一场声音的梦",
    val site: String = "share-site.example",
)
