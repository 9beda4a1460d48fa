/*
 * Serializable seconds and session counts, each defaulting to zero when its key is absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MindKindStatsDto(
    val totalSec: Int = 0,
    val weekSec: Int = 0,
    val todaySec: Int = 0,
    val sessions: Int = 0,
)
