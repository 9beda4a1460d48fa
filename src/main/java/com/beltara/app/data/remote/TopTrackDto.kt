/*
 * Serializable pairing of a track with a count; either field falls back to its default when
 * absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TopTrackDto(
    val count: Int = 0,
    val track: TrackDto = TrackDto(0L, "")
)
