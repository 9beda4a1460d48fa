package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

// ══════════════════════════════════════════════════════════════════════════════
// 热门话题
// ══════════════════════════════════════════════════════════════════════════════

@Serializable
data class TopicListResponse(
    val items: List<TopicDto> = emptyList()
)
