/*
 * Loads the mixer sound list once when created, gives the full list to the mixer engine, and
 * publishes an ordered subset as UI state. Timer state and remaining seconds are the focus
 * engine's own flows, and the control methods forward to that engine unchanged. Login status is
 * true whenever the settings token is non-null.
 */
package com.beltara.app.ui.screens.focus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.di.AppContainer
import com.beltara.app.player.FocusEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 专注 ViewModel。负责：
 * - 拉取混音器音源列表，并同步给混音器引擎。
 * - 把 UI 事件转发给 FocusEngine（开始 / 暂停 / 继续 / 放弃 / 重置）。
 * - 聚合倒计时 / 状态给 UI（订阅 engine 的 Flow）。
 */
class FocusViewModel(
    private val container: AppContainer,
) : ViewModel() {

    /**
     * Starts as loading; the init fetch always clears loading and sets either sounds or error.
     */
    private val _ui = MutableStateFlow(FocusUiState())
    val ui: StateFlow<FocusUiState> = _ui.asStateFlow()

    /** 引擎状态直接暴露给 UI。 */
    val engineState: StateFlow<FocusEngine.State> = container.focusEngine.state

    /** 剩余秒数。 */
    val remainingSec: StateFlow<Int> = container.focusEngine.remainingSec

    /** 是否已登录（token 非空）。 */
    val isLoggedIn: StateFlow<Boolean> = container.settings.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * The fetch runs once per ViewModel in viewModelScope, so clearing the ViewModel cancels it.
     */
    init {
        viewModelScope.launch {
            // On success the engine gets every item, but the UI keeps only keys listed in
            // FOCUS_SOUND_ORDER, in that order. For example, keys "rain", "white", "x" display as
            // white, rain, and "x" is dropped. On failure a null message falls back to a default
            // text.
            container.libraryRepo.mixerSounds().fold(
                onSuccess = { resp ->
                    container.mixerEngine.setSounds(resp.items)
                    // 按 FOCUS_SOUND_ORDER 重排，缺失的音源跳过
                    val ordered = FOCUS_SOUND_ORDER.mapNotNull { k -> resp.items.find { it.key == k } }
                    _ui.update { it.copy(loading = false, sounds = ordered) }
                },
                onFailure = { e ->
                    _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") }
                },
            )
        }
    }

    /**
     * soundKey may be null and is passed through as is.
     */
    fun start(minutes: Int, soundKey: String?, soundName: String) {
        container.focusEngine.start(minutes, soundKey, soundName)
    }

    fun pause() = container.focusEngine.pause()

    fun resume() = container.focusEngine.resume()

    fun giveUp() = container.focusEngine.giveUp()

    fun reset() = container.focusEngine.reset()
}

/** 专注页展示的环境音 —— 严格按此顺序展示。 */
private val FOCUS_SOUND_ORDER = listOf(
    "white", "brown", "pink", "rain",
    "piano", "fan", "train", "forest", "stream",
    "fire", "wind", "drips", "om", "birds",
    "waves", "chimes", "bowl", "crickets",
    "thunder"
)
