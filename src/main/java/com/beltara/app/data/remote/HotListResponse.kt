package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 热榜：日期与排行条目。 */
@Serializable
data class HotListResponse(
    val date: String = "",
    val items: List<HotListItemDto> = emptyList(),
)
