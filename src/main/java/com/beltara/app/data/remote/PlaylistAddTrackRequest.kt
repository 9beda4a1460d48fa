/*
 * Serializable body carrying one required trackId, with no default value.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistAddTrackRequest(
    val trackId: Long,
)
