/*
 * Serializable sleep goal payload; bedtime has no default, so it's required.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SleepGoalRequest(
    val bedtime: String,
)
