/*
 * Decoded discover section that groups a titled list of tracks.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only key and title must be present; missing others take their defaults.
 */
@Serializable
data class DiscoverSectionDto(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val categoryKey: String? = null,
    val tracks: List<TrackDto> = emptyList()
)
