/*
 * Serializable reply with a required scene; a missing tracks field decodes as an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RadioResponse(
    val scene: RadioSceneDto,
    val tracks: List<TrackDto> = emptyList(),
)
