/*
 * Immutable snapshot of the create screen: generation form inputs, progress flags, the resulting
 * track or error message, and the user's voices available for selection.
 */
package com.beltara.app.ui.screens.create

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.data.remote.UserVoiceDto

data class CreateUiState(
    val type: String = "sleep",
    val prompt: String = "",
    val durationSec: Int = 30,
    val voice: String = "",
    val sound: String = "",
    val generating: Boolean = false,
    val resultTrack: TrackDto? = null,
    val error: String? = null,
    val voices: List<UserVoiceDto> = emptyList(),
    /** 真人声音转 LIVE 创作中 */
    val uploadingLive: Boolean = false,
)
