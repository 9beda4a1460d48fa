/*
 * Decoded favorites response wrapping track items; a missing items field yields an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteListResponse(
    val items: List<TrackDto> = emptyList()
)
