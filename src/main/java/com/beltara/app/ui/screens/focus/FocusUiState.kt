/*
 * Holds the focus screen's state: whether sounds are loading, the sound list, and any load error.
 */
package com.beltara.app.ui.screens.focus

import com.beltara.app.data.remote.MixerSoundDto

data class FocusUiState(
    val loading: Boolean = true,
    val sounds: List<MixerSoundDto> = emptyList(),
    val error: String? = null,
)
