/*
 * Serializable ranked entry wrapping a TrackDto, with movement defaulting to "new" and delta to
 * null.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HotListItemDto(
    val rank: Int,
    val movement: String = "new",
    val delta: Int? = null,
    val track: TrackDto,
)
