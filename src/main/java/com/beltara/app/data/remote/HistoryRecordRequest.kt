/*
 * Serializable request body carrying a track id and a position in seconds, which defaults to zero.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryRecordRequest(
    val trackId: Long,
    val positionSec: Int = 0,
)
