/*
 * Holds one page of tracks and its paging counters; any absent field takes its default.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TrackListResponse(
    val items: List<TrackDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20
)
