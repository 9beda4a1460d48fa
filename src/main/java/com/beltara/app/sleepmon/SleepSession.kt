package com.beltara.app.sleepmon

import kotlinx.serialization.Serializable

/** One night's monitoring session, stored as session.json. endedAt stays 0 until the session is done. */
@Serializable
data class SleepSession(
    val startedAt: Long,
    val endedAt: Long = 0L,
    val segments: List<SleepSegment> = emptyList(),
)
