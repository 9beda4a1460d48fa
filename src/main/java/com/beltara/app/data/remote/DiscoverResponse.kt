/*
 * Holds an optional daily track and inspire item plus collection, course, album and section lists,
 * each null or empty when absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverResponse(
    val daily: TrackDto? = null,
    val inspire: InspireDto? = null,
    val collections: List<CollectionDto> = emptyList(),
    val courses: List<CollectionDto> = emptyList(),
    val albums: List<CollectionDto> = emptyList(),
    val sections: List<DiscoverSectionDto> = emptyList(),
)
