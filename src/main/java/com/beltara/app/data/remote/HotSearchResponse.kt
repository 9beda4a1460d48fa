package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 热门搜索词列表。 */
@Serializable
data class HotSearchResponse(
    val items: List<HotSearchItemDto> = emptyList(),
)
