/*
 * Serializable sound entry. Absent audioUrl or durationSec fields decode to their defaults.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MixerSoundDto(
    val key: String,
    val name: String,
    val audioUrl: String = "",
    val durationSec: Int = 0,
)
