/*
 * Keeps the create screen's form in one StateFlow and turns it into AI generation, voice-library
 * and song-upload calls on the container's repositories. The setters copy the current state. The
 * generate and upload methods mark a busy flag, run the repository call in viewModelScope, then
 * write back either a result track or an error. The voice list reloads while the login flow
 * reports true, and again after each successful voice upload, design or delete.
 */
package com.beltara.app.ui.screens.create

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.abs

class CreateViewModel(private val container: AppContainer) : ViewModel() {
    private val _ui = MutableStateFlow(CreateUiState())
    val ui: StateFlow<CreateUiState> = _ui.asStateFlow()

    // 存有 token 即视为已登录；登录后才拉取我的音色。
    val isLoggedIn = container.settings.token.map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /** 文生音乐可选时长。语音合成（voice）没有时长选项。 */
    fun durationOptions(type: String): List<Int> = if (type == "voice") emptyList() else listOf(15, 30, 60, 120)

    /**
     * Example: switching to a music type with durationSec 45 gives options 15, 30, 60 and 120 at
     * distances 30, 15, 15 and 75. minByOrNull keeps the first minimum, so the duration becomes
     * 30. For voice the option list is empty and the duration stays unchanged.
     */
    fun setType(type: String) = _ui.update { s ->
        val opts = durationOptions(type)
        // 当前时长不在可选项中时，取最接近的选项
        val dur = if (opts.isNotEmpty() && s.durationSec !in opts) opts.minByOrNull { abs(it - s.durationSec) } ?: opts.first()
        else s.durationSec
        s.copy(type = type, durationSec = dur)
    }

    fun setPrompt(prompt: String) = _ui.update { it.copy(prompt = prompt) }
    fun setDuration(sec: Int) = _ui.update { it.copy(durationSec = sec) }
    fun setVoice(voice: String) = _ui.update { it.copy(voice = voice) }
    fun setSound(sound: String) = _ui.update { it.copy(sound = sound) }

    /**
     * Because the StateFlow drops repeated equal values, loadVoices runs only on each change to
     * true, not on every token emission.
     */
    init {
        isLoggedIn.onEach { logged -> if (logged) loadVoices() }
            .launchIn(viewModelScope)
    }

    /** 拉我的音色库，失败时忽略。 */
    fun loadVoices() {
        viewModelScope.launch {
            container.libraryRepo.userVoices().onSuccess { vs ->
                _ui.update { s ->
                    // 当前选中的克隆音色若已不在列表中，回退到默认
                    val stillValid = s.voice.isEmpty() || !s.voice.startsWith("clone:") ||
                        vs.any { "clone:${it.id}" == s.voice }
                    // Only "clone:" selections are checked against the new list. An empty
                    // selection or a non-clone value is always kept.
                    s.copy(voices = vs, voice = if (stillValid) s.voice else "")
                }
            }
        }
    }

    /** 上传一个音色样本，成功后刷新列表并回调成功（不自动选中）。 */
    fun uploadVoice(file: java.io.File, name: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            container.libraryRepo.uploadVoice(file, name)
                .onSuccess { v ->
                    loadVoices()
                    // loadVoices starts its own coroutine, so this callback fires before the
                    // refreshed list arrives.
                    onResult(null)
                }
                .onFailure { e -> onResult(e.message ?: "上传失败") }
        }
    }

    /** 用提示词创建音色设计（声音设计），成功后刷新列表。 */
    fun createVoiceDesign(name: String, design: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            container.libraryRepo.createVoiceDesign(name, design)
                .onSuccess {
                    loadVoices()
                    onResult(null)
                }
                .onFailure { e -> onResult(e.message ?: "创建失败") }
        }
    }

    /**
     * Failures are ignored, and the list is reloaded only on success.
     */
    fun deleteVoice(id: Long) {
        viewModelScope.launch {
            container.libraryRepo.deleteVoice(id).onSuccess { loadVoices() }
        }
    }

    fun generate() {
        val s = _ui.value
        // The snapshot s feeds the whole request, so edits made while it runs do not change it.
        // The flag blocks a second concurrent generation.
        if (s.generating || s.prompt.isBlank()) return
        _ui.update { it.copy(generating = true, error = null, resultTrack = null) }
        viewModelScope.launch {
            val durSec = if (s.type == "voice") null else s.durationSec
            // Voice requests get a timeout that grows with the prompt. For example, a
            // 200-character prompt gives 240000 + 200 × 150 = 270000 ms.
            val timeoutMs = if (s.type == "voice") 240_000L + s.prompt.length * 150L else 240_000L
            // The sound is sent only for voice. A job that returns without "completed" or without
            // a track becomes an error, using job.error when it is present.
            container.aiRepo.generateAndWait(s.type, s.prompt.trim(), durSec, s.voice, if (s.type == "voice") s.sound else null, timeoutMs).fold(
                onSuccess = { job ->
                    val t = job.track
                    if (job.status == "completed" && t != null) _ui.update { it.copy(generating = false, resultTrack = t) }
                    else _ui.update { it.copy(generating = false, error = job.error ?: "生成失败，请换个提示词试试") }
                },
                onFailure = { e -> _ui.update { it.copy(generating = false, error = e.message ?: "生成失败") } },
            )
        }
    }

    /** 上传一首歌曲，成功后作为结果展示。 */
    fun uploadLive(file: java.io.File, title: String, text: String = "", topic: String = "") {
        // Clears the previous result and error so the screen shows only this upload's outcome.
        _ui.update { it.copy(uploadingLive = true, error = null, resultTrack = null) }
        viewModelScope.launch {
            container.libraryRepo.uploadTrack(file, title, text = text, topic = topic).fold(
                onSuccess = { t -> _ui.update { it.copy(uploadingLive = false, resultTrack = t) } },
                onFailure = { e -> _ui.update { it.copy(uploadingLive = false, error = e.message ?: "上传失败") } },
            )
        }
    }

    /**
     * Plays just this track as a one-item queue starting at index 0.
     */
    fun playResult(track: TrackDto) { container.playerConnection.playQueue(listOf(track), 0) }
}
