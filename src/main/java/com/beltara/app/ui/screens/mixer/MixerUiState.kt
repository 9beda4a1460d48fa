/*
 * Immutable snapshot of the mixer screen: load and error status, the sound and preset lists, the
 * active map, and the playing, saving and message fields.
 */
package com.beltara.app.ui.screens.mixer

import com.beltara.app.data.remote.MixerPresetDto
import com.beltara.app.data.remote.MixerSoundDto

/**
 * Defaults describe the state before the first load finishes: loading is true and every list and
 * the active map start empty.
 */
data class MixerUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val sounds: List<MixerSoundDto> = emptyList(),
    val builtinPresets: List<MixerPresetDto> = emptyList(),
    val myPresets: List<MixerPresetDto> = emptyList(),
    val active: Map<String, Float> = emptyMap(),
    val isPlaying: Boolean = false,
    val saving: Boolean = false,
    val message: String? = null,
)
