package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A collection of tracks, such as a "plan" (the default kind), with the
 * progress made through it (doneCount, doneTrackIds).
 */
@Serializable
data class CollectionDto(
    val id: Long,
    val key: String,
    val title: String,
    val subtitle: String = "",
    val description: String = "",
    val kind: String = "plan",
    val gradient: String = "sleep",
    val icon: String = "bedtime",
    val trackCount: Int = 0,
    val totalSec: Int = 0,
    val doneCount: Int = 0,
    val doneTrackIds: List<Long> = emptyList(),
    val tracks: List<TrackDto> = emptyList(),
)
