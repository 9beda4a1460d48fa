package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 合集列表。 */
@Serializable
data class CollectionListResponse(
    val items: List<CollectionDto> = emptyList(),
)
