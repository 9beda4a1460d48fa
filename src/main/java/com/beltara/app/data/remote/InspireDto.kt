/*
 * Serializable daily entry; fields missing from the input decode to empty values and a null track.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class InspireDto(
    val date: String = "",
    val weekday: String = "",
    val quote: InspireQuoteDto = InspireQuoteDto(),
    val track: TrackDto? = null,
)
