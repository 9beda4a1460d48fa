/*
 * Bridges the mixer engine and the mixer screen through one immutable MixerUiState held in a
 * StateFlow. The engine's active layers and play flag are mirrored into that state. Sound lists
 * and presets come from libraryRepo calls whose Result outcomes are folded back in. Playback
 * commands go straight to the engine, and the UI learns their effect only through the mirrored
 * flows. Short user-facing text is left in message until consumeMessage clears it.
 */
package com.beltara.app.ui.screens.mixer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.MixerItemDto
import com.beltara.app.data.remote.MixerPresetDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 混音台 ViewModel：同步混音引擎状态，管理声音列表与方案。
 */
class MixerViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Every write goes through update with copy, so coroutines finishing in any order each change
     * only their own fields.
     */
    private val _ui = MutableStateFlow(MixerUiState())
    val ui: StateFlow<MixerUiState> = _ui.asStateFlow()

    /** 是否已登录（token 非空）。 */
    val isLoggedIn: StateFlow<Boolean> = container.settings.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /** 同步引擎的激活声层与播放状态，并加载声音列表与我的方案。 */
    init {
        viewModelScope.launch {
            // combine emits a new pair whenever either engine flow changes, so active and
            // isPlaying in the UI always follow the engine rather than local guesses.
            combine(container.mixerEngine.active, container.mixerEngine.isPlaying) { a, p -> a to p }
                .collect { (a, p) -> _ui.update { it.copy(active = a, isPlaying = p) } }
        }
        // Both requests are launched without waiting, so sounds and my presets may arrive in
        // either order.
        load()
        refreshMyPresets()
    }

    /** 定时关闭剩余毫秒（来自混音引擎）。 */
    val sleepRemainingMs: StateFlow<Long> = container.mixerEngine.sleepRemainingMs

    /** 拉取远程声音列表并灌入引擎；失败保留已有数据，仅记录错误信息。 */
    fun load() {
        viewModelScope.launch {
            // error is cleared on each retry, but sounds and builtinPresets keep their old values
            // until a success replaces them.
            _ui.update { it.copy(loading = true, error = null) }
            container.libraryRepo.mixerSounds()
                .onSuccess { resp ->
                    container.mixerEngine.setSounds(resp.items)
                    // The engine receives the sound list before the UI shows it, so a layer
                    // visible on screen can already be toggled.
                    _ui.update { it.copy(loading = false, sounds = resp.items, builtinPresets = resp.builtinPresets) }
                }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /** 拉取我的方案列表。失败保留旧列表。 */
    fun refreshMyPresets() {
        viewModelScope.launch {
            container.libraryRepo.mixerPresets()
                .onSuccess { list -> _ui.update { it.copy(myPresets = list) } }
        }
    }

    /** 启停某层声音。 */
    fun toggleSound(key: String) = container.mixerEngine.toggle(key)

    /** 调整某层音量。 */
    fun setVolume(key: String, volume: Float) = container.mixerEngine.setVolume(key, volume)

    /** 暂停/继续全部正在播放的音轨。 */
    fun togglePlay() {
        // Decides from the mirrored flag, which can briefly lag the engine until the combine
        // collector runs.
        if (_ui.value.isPlaying) container.mixerEngine.pauseAll() else container.mixerEngine.resumeAll()
    }

    /** 清空所有激活声层。 */
    fun clearAll() = container.mixerEngine.stopAll()

    /** 启动定时关闭。 */
    fun setSleepTimer(minutes: Int) = container.mixerEngine.setSleepTimer(minutes)

    /** 取消定时关闭。 */
    fun cancelSleepTimer() = container.mixerEngine.cancelSleepTimer()

    /** 应用方案：一键设定层与音量。 */
    fun applyPreset(preset: MixerPresetDto) =
        container.mixerEngine.loadPreset(preset.items.associate { it.key to it.volume })

    /** 删除我的某个方案。 */
    fun removeMyPreset(id: Long) {
        viewModelScope.launch {
            container.libraryRepo.deleteMixerPreset(id)
                .onSuccess {
                    // The deleted preset is removed locally by id instead of refetching the list;
                    // other entries are untouched.
                    _ui.update { s -> s.copy(myPresets = s.myPresets.filterNot { it.id == id }, message = "已删除方案") }
                }
                .onFailure { e -> _ui.update { it.copy(message = e.message) } }
        }
    }

    /** 保存当前组合为命名方案。 */
    fun saveCurrent(name: String) {
        val active = _ui.value.active
        // An empty mix returns with no message, and the saving flag stops a second save while one
        // is in flight.
        if (active.isEmpty() || _ui.value.saving) return
        _ui.update { it.copy(saving = true, message = null) }
        viewModelScope.launch {
            // active maps key to volume; it was snapshotted before launch, so later changes to the
            // mix are not saved.
            val items = active.map { (key, volume) -> MixerItemDto(key, volume) }
            container.libraryRepo.saveMixerPreset(name, items)
                .onSuccess {
                    _ui.update { s -> s.copy(saving = false, message = "已保存方案「$name」") }
                    // Refetching afterwards makes the new preset appear in myPresets with its
                    // server-side id.
                    refreshMyPresets()
                }
                .onFailure { e -> _ui.update { it.copy(saving = false, message = e.message ?: "保存失败") } }
        }
    }

    /**
     * 生成当前组合的分享码。
     *
     * @param onResult 生成到的分享码；失败回调 null 并提示。
     */
    fun shareCurrent(name: String, onResult: (String?) -> Unit) {
        val active = _ui.value.active
        // With nothing active, onResult is never called, so callers must not wait on it.
        if (active.isEmpty()) return
        viewModelScope.launch {
            val items = active.map { (key, volume) -> MixerItemDto(key, volume) }
            container.libraryRepo.shareMixerPreset(name, items)
                .onSuccess { onResult(it.code) }
                .onFailure { e ->
                    _ui.update { it.copy(message = e.message ?: "生成分享码失败，请稍后再试") }
                    // The error message is set first, so the UI already has text to show when the
                    // callback receives null.
                    onResult(null)
                }
        }
    }

    /** 凭分享码导入方案并立即应用。 */
    fun importByCode(code: String) {
        // Surrounding whitespace is removed, so "  ab12 " is sent as "ab12", and a blank code
        // sends no request.
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            container.libraryRepo.sharedMixerPreset(trimmed)
                .onSuccess { preset ->
                    container.mixerEngine.loadPreset(preset.items.associate { it.key to it.volume })
                    _ui.update { it.copy(message = "已导入方案「${preset.name}」，共 ${preset.items.size} 层声音") }
                }
                .onFailure { e -> _ui.update { it.copy(message = e.message ?: "分享码无效") } }
        }
    }

    /** 消费一次性提示消息。 */
    fun consumeMessage() {
        // Clearing after display stops the same message from being shown again on the next state
        // emission.
        _ui.update { it.copy(message = null) }
    }
}
