/*
 * Runs a focus countdown with an optional mixer sound. start loads the sound, sets an absolute
 * deadline and launches a polling coroutine on the container scope. That loop publishes whole
 * remaining seconds until the deadline passes. Then finish stops the sound, marks the state DONE
 * and records the session through the library repository. pause saves the remaining milliseconds
 * and cancels the loop while the sound keeps playing, resume rebuilds the deadline from them, and
 * cancel returns every field to its idle default.
 */
package com.beltara.app.player

import com.beltara.app.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 专注 / 白噪音计时引擎。
 *
 * 设计：
 *  - start(minutes, soundKey, soundName)：把选中音效以 0.75 音量载入混音器，并用协程开始倒计时。
 *  - finish：计时归 0 → 停所有音 → 调用 LibraryRepository.recordMindSession 写一条
 *    （类型 "focus"）→ 状态切到 DONE。
 *  - pause/resume：暂停时只冻结剩余毫秒数，不停掉混音器。
 *  - giveUp：直接清空状态并停音，不写历史。
 *
 * 实例由 AppContainer 暴露，倒计时运行在容器的协程作用域中。
 */
class FocusEngine(private val container: AppContainer) {

    enum class Phase { IDLE, RUNNING, PAUSED, DONE }

    data class State(
        val phase: Phase = Phase.IDLE,
        val totalSec: Int = 0,
        val label: String = "",          // 用户看得到的"主题名"
        val soundKey: String? = null,    // 混音器 key
        val soundName: String = "",
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * -1 means no countdown is active; cancel restores it.
     */
    private val _remainingSec = MutableStateFlow(-1)
    val remainingSec: StateFlow<Int> = _remainingSec.asStateFlow()

    private var timerJob: Job? = null
    private var endAt: Long = 0L            // 绝对截止 epoch ms
    private var pausedRemainingMs: Long = 0L

    fun start(minutes: Int, soundKey: String?, soundName: String) {
        // Clears any earlier run and its sound first, so a new start never leaves a stale deadline
        // or a second loop.
        cancel(internal = true)
        // 总时长限制在 1 分钟到 8 小时之间
        val total = (minutes * 60).coerceIn(60, 28800)
        if (soundKey != null) {
            // 以 0.75 音量把选中音效载入混音器。
            container.mixerEngine.loadPreset(mapOf(soundKey to 0.75f))
        }
        // For minutes=25 and a blank soundName the label reads "25 分钟 · 静音".
        _state.value = State(
            phase = Phase.RUNNING,
            totalSec = total,
            label = "$minutes 分钟 · ${soundName.ifBlank { "静音" }}",
            soundKey = soundKey,
            soundName = soundName,
        )
        // An absolute wall-clock deadline keeps the shown seconds right even when a loop tick runs
        // late.
        endAt = System.currentTimeMillis() + total * 1000L
        _remainingSec.value = total
        runLoop()
    }

    fun pause() {
        if (_state.value.phase != Phase.RUNNING) return
        // Clamped at zero, so resuming after the deadline has already passed finishes on the first
        // tick.
        pausedRemainingMs = (endAt - System.currentTimeMillis()).coerceAtLeast(0L)
        _state.value = _state.value.copy(phase = Phase.PAUSED)
        timerJob?.cancel(); timerJob = null
    }

    fun resume() {
        if (_state.value.phase != Phase.PAUSED) return
        endAt = System.currentTimeMillis() + pausedRemainingMs
        _state.value = _state.value.copy(phase = Phase.RUNNING)
        runLoop()
    }

    /** 用户主动结束 —— 计时停、音停，不写历史。 */
    fun giveUp() = cancel(internal = false)

    /** 进入 DONE 后由 UI 调用清空 state。 */
    fun reset() {
        // Acts only in DONE, so it cannot interrupt a running or paused session.
        if (_state.value.phase == Phase.DONE) cancel(internal = true)
    }

    private fun runLoop() {
        // Cancels any running loop, so start and resume never leave two loops ticking.
        timerJob?.cancel()
        timerJob = container.scope.launch {
            while (true) {
                val left = endAt - System.currentTimeMillis()
                if (left <= 0L) {
                    finish()
                    return@launch
                }
                // Rounds up: 1500 ms left shows 2 and 1 ms shows 1, so 0 appears only after
                // finish.
                _remainingSec.value = ((left + 999) / 1000).toInt()
                // Polling every 500 ms keeps the shown seconds within about half a second of the
                // true value.
                delay(500)
            }
        }
    }

    private fun finish() {
        val s = _state.value
        // 停声音。
        if (s.soundKey != null) container.mixerEngine.stopAll()
        _remainingSec.value = 0
        _state.value = s.copy(phase = Phase.DONE)
        // 记录一条专注历史。
        val label = s.label
        val totalSec = s.totalSec
        // Runs in its own coroutine, so the write is not cancelled along with timerJob, and it
        // captures label and totalSec beforehand.
        container.scope.launch {
            container.libraryRepo.recordMindSession("focus", label, totalSec)
        }
    }

    private fun cancel(internal: Boolean) {
        timerJob?.cancel(); timerJob = null
        // Checked before the next line, because State() drops the soundKey.
        if (_state.value.soundKey != null) container.mixerEngine.stopAll()
        _state.value = State()
        _remainingSec.value = -1
        pausedRemainingMs = 0L
        endAt = 0L
    }
}
