/*
 * Serializable response; when ok or stats are absent, they decode as true and a
 * default-constructed MindStatsDto.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MindSessionResponse(
    val ok: Boolean = true,
    val stats: MindStatsDto = MindStatsDto()
)
