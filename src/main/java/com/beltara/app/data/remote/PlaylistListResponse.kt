/*
 * Serializable wrapper listing playlists under items, decoded as empty when absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistListResponse(
    val items: List<PlaylistDto> = emptyList(),
)
