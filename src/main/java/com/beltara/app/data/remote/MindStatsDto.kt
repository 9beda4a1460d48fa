/*
 * Holds focus and breathe statistics plus recent sessions for serialization; missing keys decode
 * to the defaults, so input may omit any field.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MindStatsDto(
    val focus: MindKindStatsDto = MindKindStatsDto(),
    val breathe: MindKindStatsDto = MindKindStatsDto(),
    val recent: List<MindSessionDto> = emptyList(),
)
