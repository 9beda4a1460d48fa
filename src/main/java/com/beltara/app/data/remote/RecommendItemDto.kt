/*
 * Pairs a serialized track with its reason, which defaults to empty when absent from the input.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecommendItemDto(
    val reason: String = "",
    val track: TrackDto,
)
