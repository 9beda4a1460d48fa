/*
 * Carries sleep streak counts, today's record and the record list, decoded with
 * kotlinx.serialization.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode as false, zero, null or
 * empty.
 */
@Serializable
data class SleepStatsDto(
    val checkedToday: Boolean = false,
    val streak: Int = 0,
    val bestStreak: Int = 0,
    val totalDays: Int = 0,
    val today: SleepRecordDto? = null,
    val records: List<SleepRecordDto> = emptyList(),
    val goal: String? = null,
)
