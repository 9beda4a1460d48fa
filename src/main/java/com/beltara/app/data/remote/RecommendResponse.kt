/*
 * Holds a recommendation payload's daypart and item list, both defaulting to empty when absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecommendResponse(
    val daypart: String = "",
    val items: List<RecommendItemDto> = emptyList(),
)
