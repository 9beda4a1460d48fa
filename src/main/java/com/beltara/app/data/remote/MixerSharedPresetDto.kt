/*
 * Serializable shared preset. A payload without items decodes to an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MixerSharedPresetDto(
    val name: String,
    val items: List<MixerItemDto> = emptyList(),
)
