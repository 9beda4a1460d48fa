/*
 * Serves the nap screen. It loads the sound list once, when the view model is created. Engine
 * state and the countdown are read straight from NapEngine, and login status comes from the
 * settings token. Control calls pass through to NapEngine unchanged, so timer and playback state
 * live there.
 */
package com.beltara.app.ui.screens.nap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.di.AppContainer
import com.beltara.app.player.NapEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sets the display order. Fetched sounds whose key is missing here are dropped, and keys with no
 * matching sound are skipped.
 */
private val NAP_SOUND_ORDER = listOf("rain", "waves", "sunshower",
    "hammock", "meadow", "teahouse", "fan", "brown", "pink", "white", "stream", "forest", "birds", "piano",
    "musicbox", "purr", "boat", "train")

class NapViewModel(private val container: AppContainer) : ViewModel() {

    private val _ui = MutableStateFlow(NapUiState())
    val ui: StateFlow<NapUiState> = _ui.asStateFlow()

    /** 状态与倒计时直接取自 NapEngine。 */
    val engineState: StateFlow<NapEngine.State> = container.napEngine.state
    val remainingSec: StateFlow<Int> = container.napEngine.remainingSec

    /** token 非空即视为已登录。 */
    val isLoggedIn: StateFlow<Boolean> = container.settings.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    init {
        viewModelScope.launch {
            // Runs once per view model. On failure, sounds stay empty and the error message is
            // stored, with a fallback text when the message is null.
            container.libraryRepo.mixerSounds()
                .onSuccess { r ->
                    container.mixerEngine.setSounds(r.items)
                    // The mixer engine receives the full list, but the UI gets only the ordered
                    // subset. For example, items rain, x, fan yield sounds rain, fan.
                    val ordered = NAP_SOUND_ORDER.mapNotNull { key -> r.items.find { it.key == key } }
                    _ui.update { it.copy(loading = false, sounds = ordered) }
                }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    fun start(minutes: Int, soundKey: String?, soundName: String) =
        container.napEngine.start(minutes, soundKey, soundName)

    fun pause() = container.napEngine.pause()
    fun resume() = container.napEngine.resume()
    fun giveUp() = container.napEngine.giveUp()
    fun reset() = container.napEngine.reset()
}
