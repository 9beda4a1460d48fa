/*
 * Screen state starts as loading with no sounds until the view model's fetch finishes.
 */
package com.beltara.app.ui.screens.nap

import com.beltara.app.data.remote.MixerSoundDto

data class NapUiState(
    val loading: Boolean = true,
    val sounds: List<MixerSoundDto> = emptyList(),
    val error: String? = null,
)
