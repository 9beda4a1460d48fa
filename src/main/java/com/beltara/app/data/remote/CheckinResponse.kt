/*
 * Serializable check-in result: record must be present, while missing streak, count and
 * first-check-in fields decode to their defaults.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResponse(
    val record: SleepRecordDto,
    val streak: Int = 0,
    val bestStreak: Int = 0,
    val totalDays: Int = 0,
    val firstCheckin: Boolean = false
)
