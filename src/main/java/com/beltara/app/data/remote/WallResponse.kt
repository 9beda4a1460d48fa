/*
 * Serializable wall payload whose fields default to an empty list and zero when absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class WallResponse(
    val items: List<WallMessageDto> = emptyList(),
    val todayCount: Int = 0
)
