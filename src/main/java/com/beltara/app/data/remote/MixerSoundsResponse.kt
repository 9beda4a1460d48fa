/*
 * Decoded mixer sound list plus built-in presets; missing fields become empty lists.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MixerSoundsResponse(
    val items: List<MixerSoundDto> = emptyList(),
    val builtinPresets: List<MixerPresetDto> = emptyList(),
)
