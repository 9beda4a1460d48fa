/*
 * Holds one routine decoded from or encoded to JSON with kotlinx.serialization.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing key or title fails decoding; other absent fields take their defaults.
 */
@Serializable
data class RoutineDto(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val description: String = "",
    val icon: String = "nights_stay",
    val gradient: String = "sleep",
    val totalMin: Int = 0,
    val steps: List<RoutineStepDto> = emptyList(),
)
