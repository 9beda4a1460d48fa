/*
 * Serializable playlist with id, name and track list; an absent tracks field decodes as empty.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistDetailDto(
    val id: Long,
    val name: String,
    val tracks: List<TrackDto> = emptyList()
)
