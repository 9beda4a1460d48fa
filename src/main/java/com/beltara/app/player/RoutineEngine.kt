/*
 * Runs a routine's steps in order and publishes progress through two state flows. start filters
 * the steps and resets counters, then runCurrent acts on each step by its type. Sound and timer
 * steps call the player connection and advance at once. A breathe step starts a countdown
 * coroutine in the container scope that advances when its time runs out. After the last step the
 * phase becomes SOUND and the session is recorded with the breathing seconds that were completed.
 */
package com.beltara.app.player

import com.beltara.app.data.remote.RoutineStepDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 情绪疗程：按 steps 顺序执行呼吸、轨道、倒计时步骤。
 * 呼吸结束后自动进入下一步。
 */
class RoutineEngine(
    private val container: AppContainer
) {
    /**
     * BREATHE is set by start and stays until the routine ends, even during sound and timer steps.
     * SOUND marks the end.
     */
    enum class Phase { IDLE, BREATHE, SOUND }

    data class StepUi(
        val type: String,
        val label: String,
        val min: Int = 0
    )

    data class State(
        val phase: Phase = Phase.IDLE,
        val title: String = "",
        val subtitle: String = "",
        val stepIndex: Int = 0,
        val stepTotal: Int = 0,
        val steps: List<StepUi> = emptyList(),
        val breatheTotalSec: Int = 0
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /** 呼吸倒计时剩余秒数；-1 表示当前没有呼吸倒计时 */
    private val _breatheRemainSec = MutableStateFlow(-1)
    val breatheRemainSec: StateFlow<Int> = _breatheRemainSec.asStateFlow()

    /**
     * Holds only the filtered steps. cursor is a 0-based index into it, while State.stepIndex
     * shows cursor + 1.
     */
    private var steps: List<RoutineStepDto> = emptyList()
    private var cursor = 0
    private var title: String = ""
    /**
     * Adds a breathe step's full length only when its countdown runs out, so a skipped breathe
     * step adds nothing.
     */
    private var breatheSpentSec = 0
    private var timerJob: Job? = null
    /**
     * The countdown works from this wall-clock deadline, not from counted ticks, so drift in delay
     * does not add up.
     */
    private var endAt = 0L

    fun start(title: String, subtitle: String, steps: List<RoutineStepDto>) {
        // Stops the previous countdown first, so it cannot advance this new routine.
        cancel()
        val filtered = steps.filter { it.type in listOf("breathe", "sound", "timer") }
        // Steps of other types are dropped. If none remain, the state stays at the IDLE default
        // set by cancel.
        if (filtered.isEmpty()) return
        this.title = title
        this.steps = filtered
        cursor = 0
        breatheSpentSec = 0
        _state.value = State(
            phase = Phase.BREATHE,
            title = title,
            subtitle = subtitle,
            stepIndex = 1,
            stepTotal = filtered.size,
            steps = filtered.map { StepUi(it.type, it.label, it.min) }
        )
        runCurrent()
    }

    fun skipBreathe() {
        // Only a breathe step waits, so while the phase is BREATHE this cancels the running
        // countdown and moves on.
        if (_state.value.phase != Phase.BREATHE) return
        timerJob?.cancel()
        _breatheRemainSec.value = -1
        advance()
    }

    fun cancel() {
        timerJob?.cancel()
        timerJob = null
        endAt = 0L
        steps = emptyList()
        cursor = 0
        _breatheRemainSec.value = -1
        _state.value = State()
    }

    private fun runCurrent() {
        // When the cursor runs past the list, the routine ends with phase SOUND.
        val step = steps.getOrNull(cursor) ?: run {
            finishWithoutSound()
            return
        }
        _state.value = _state.value.copy(stepIndex = cursor + 1)
        // Defaults apply when a value is not positive: 120 seconds for breathe and 30 minutes for
        // the sleep timer.
        when (step.type) {
            "breathe" -> beginBreathe(step.sec.takeIf { it > 0 } ?: 120)
            "sound" -> {
                step.track?.let { container.playerConnection.playQueue(listOf(it)) }
                // Clears the previous breath length so the UI stops showing it.
                _state.value = _state.value.copy(breatheTotalSec = 0)
                advance()
            }
            "timer" -> {
                container.playerConnection.setSleepTimer(step.min.takeIf { it > 0 } ?: 30)
                advance()
            }
            else -> advance()
        }
    }

    private fun beginBreathe(totalSec: Int) {
        endAt = System.currentTimeMillis() + totalSec * 1000L
        _state.value = _state.value.copy(
            breatheTotalSec = totalSec
        )
        _breatheRemainSec.value = totalSec
        timerJob?.cancel()
        timerJob = container.scope.launch {
            while (true) {
                val msLeft = endAt - System.currentTimeMillis()
                if (msLeft <= 0) {
                    breatheSpentSec += totalSec
                    _breatheRemainSec.value = -1
                    advance()
                    return@launch
                }
                // Rounds up. For example, 1500 ms shows 2 and 1 ms shows 1, so 0 never appears
                // before the step ends.
                _breatheRemainSec.value = ((msLeft + 999) / 1000).toInt()
                // A poll shorter than one second keeps the shown number from skipping a value.
                delay(400)
            }
        }
    }

    private fun advance() {
        cursor++
        if (cursor >= steps.size) finishWithSound() else runCurrent()
    }

    private fun finishWithSound() {
        _state.value = _state.value.copy(phase = Phase.SOUND)
        reportSession()
    }

    private fun finishWithoutSound() {
        _state.value = _state.value.copy(phase = Phase.SOUND)
        reportSession()
    }

    private fun reportSession() {
        // Copies the values before launching, so a later start or cancel cannot change what gets
        // recorded.
        val label = title
        val sec = breatheSpentSec
        container.scope.launch {
            container.libraryRepo.recordMindSession("routine", label, sec)
        }
    }
}
