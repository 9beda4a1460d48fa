/*
 * Serializable sleep goal; a missing bedtime field decodes to null.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SleepGoalDto(
    val bedtime: String? = null,
)
