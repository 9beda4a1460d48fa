/*
 * Decodes one routine step; only type is required, other fields fall back to their defaults.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RoutineStepDto(
    val type: String,
    val mode: String? = null,
    val sec: Int = 0,
    val min: Int = 0,
    val label: String = "",
    val track: TrackDto? = null
)
