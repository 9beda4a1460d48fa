/*
 * Serializable mixer entry where the key must be present and the volume falls back to 0.8 when
 * omitted.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MixerItemDto(
    val key: String,
    val volume: Float = 0.8f,
)
