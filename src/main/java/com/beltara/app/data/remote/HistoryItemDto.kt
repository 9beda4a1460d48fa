/*
 * One played-track history entry; a missing position or play time decodes to 0 or empty.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItemDto(
    val id: Long,
    val track: TrackDto,
    val positionSec: Int = 0,
    val playedAt: String = "",
)
