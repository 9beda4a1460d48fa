/*
 * Wraps the history entries; a missing items field decodes as an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryListResponse(
    val items: List<HistoryItemDto> = emptyList(),
)
