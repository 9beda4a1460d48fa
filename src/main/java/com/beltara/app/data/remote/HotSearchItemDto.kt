package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 一个热门搜索词及其搜索次数。 */
@Serializable
data class HotSearchItemDto(
    val keyword: String,
    val count: Int = 0,
)
