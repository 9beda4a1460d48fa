/*
 * Runs one nap countdown at a time, keeping its end time in endAt. start and resume set that time,
 * arm a system alarm through NapAlarm, save session metadata to settings and launch a loop that
 * updates remainingSec. Whichever comes first, the loop reaching the end time or onAlarmFired with
 * a matching trigger, moves state to DONE, stops the mixer if a sound was loaded and records the
 * session. giveUp and reset return to IDLE through cancel. The companion records a nap from saved
 * settings alone, without this engine's state.
 */
package com.beltara.app.player

import android.content.Context
import com.beltara.app.BeltaraApp
import com.beltara.app.alarm.NapAlarm
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 小憩引擎：倒计时 [State.totalSec] 秒，结束后停止已加载的音景并写入会话记录；
 * 同时通过 [NapAlarm] 安排系统闹钟。
 */
class NapEngine(private val container: AppContainer) {

    enum class Phase { IDLE, RUNNING, PAUSED, DONE }

    data class State(
        val phase: Phase = Phase.IDLE,
        val totalSec: Int = 0,
        val label: String = "",
        val soundKey: String? = null,
        val soundName: String = "",
        val endAtMillis: Long = 0L,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * -1 means no countdown is active, and 0 means the countdown has ended.
     */
    private val _remainingSec = MutableStateFlow(-1)
    val remainingSec: StateFlow<Int> = _remainingSec.asStateFlow()

    private val ctx get() = container.appContext

    /**
     * Set by pause and read by resume to rebuild endAt.
     */
    private var pausedRemainingMs: Long = 0L
    private var endAt: Long = 0L
    private var timerJob: Job? = null

    fun start(
        minutes: Int,
        soundKey: String?,
        soundName: String,
    ) {
        // Clears any earlier run, including its timer and sound, before the new preset loads.
        cancel(internal = true)
        // For example, 2 minutes gives 120 seconds, which is raised to 300, and 200 minutes gives
        // 12000 seconds, which is capped at 10800.
        val total = (minutes * 60).coerceIn(5 * 60, 180 * 60)
        if (soundKey != null) {
            container.mixerEngine.loadPreset(mapOf(soundKey to 0.70f))
        }
        endAt = System.currentTimeMillis() + total * 1000L
        _state.value = State(
            phase = Phase.RUNNING,
            totalSec = total,
            label = "$minutes 分钟 · ${soundName.ifBlank { "静音" }}",
            soundKey = soundKey,
            soundName = soundName,
            endAtMillis = endAt,
        )
        _remainingSec.value = total
        NapAlarm.schedule(ctx, endAt)
        container.scope.launch {
            container.settings.setNapSession(endAt, total, _state.value.label, soundKey)
        }
        runLoop()
    }

    fun pause() {
        if (_state.value.phase != Phase.RUNNING) return
        // Clamped at zero, so a pause taken after the end time resumes with nothing left.
        pausedRemainingMs = (endAt - System.currentTimeMillis()).coerceAtLeast(0L)
        NapAlarm.cancel(ctx)
        // With endAtMillis at 0, an alarm armed before the pause can no longer match in
        // onAlarmFired.
        _state.value = _state.value.copy(phase = Phase.PAUSED, endAtMillis = 0L)
        timerJob?.cancel()
        timerJob = null
    }

    fun resume() {
        if (_state.value.phase != Phase.PAUSED) return
        // The new end is counted from the moment of resume, so 600000 ms left gives an end ten
        // minutes from now.
        endAt = System.currentTimeMillis() + pausedRemainingMs
        _state.value = _state.value.copy(phase = Phase.RUNNING, endAtMillis = endAt)
        NapAlarm.schedule(ctx, endAt)
        container.scope.launch {
            container.settings.setNapSession(endAt, _state.value.totalSec, _state.value.label, _state.value.soundKey)
        }
        runLoop()
    }

    /** 用户在运行/暂停中放弃小憩，不写会话记录 */
    fun giveUp() {
        NapAlarm.cancel(ctx)
        container.scope.launch { container.settings.setNapSession(0L, 0, "", null) }
        cancel(internal = false)
    }

    fun reset() {
        // Does nothing unless the nap has already finished.
        if (_state.value.phase != Phase.DONE) return
        cancel(internal = true)
    }

    /** 系统闹钟触发：与当前 endAt 对齐时写入会话并停止音景（与 App 内到点一致） */
    fun onAlarmFired(triggerAt: Long): Boolean {
        val s = _state.value
        // A stale or repeated trigger is refused, because complete sets endAtMillis to 0 and a new
        // start changes it.
        if ((s.phase != Phase.RUNNING && s.phase != Phase.PAUSED) || s.endAtMillis != triggerAt) {
            return false
        }
        // The countdown is stopped first, so its own end cannot record the nap a second time.
        timerJob?.cancel()
        timerJob = null
        complete(stopSound = true, record = true)
        return true
    }

    private fun runLoop() {
        timerJob?.cancel()
        timerJob = container.scope.launch {
            while (true) {
                val remainMs = endAt - System.currentTimeMillis()
                if (remainMs <= 0L) break
                // Rounds up, so 1500 ms left shows as 2 seconds and 1 ms shows as 1.
                _remainingSec.value = ((remainMs + 999) / 1000).toInt()
                // Each pass reads the clock again, so the display follows endAt even if a pass
                // runs late.
                delay(500)
            }
            finish()
        }
    }

    // The alarm stays armed: it rings the wake screen, and onAlarmFired then finds the nap done.
    private fun finish() {
        complete(stopSound = true, record = true)
    }

    private fun complete(stopSound: Boolean, record: Boolean) {
        val s = _state.value
        if (stopSound && s.soundKey != null) {
            // Only a nap started with a sound touches the mixer.
            container.mixerEngine.stopAll()
        }
        _remainingSec.value = 0
        _state.value = s.copy(phase = Phase.DONE, endAtMillis = 0L)
        // Only the end time is cleared: the ring screen still reads the length, label and sound.
        container.scope.launch { container.settings.setNapSession(0L, s.totalSec, s.label, s.soundKey) }
        if (record) {
            val label = s.label
            val total = s.totalSec
            container.scope.launch {
                container.libraryRepo.recordMindSession("nap", label, total)
            }
        }
    }

    private fun cancel(internal: Boolean) {
        timerJob?.cancel()
        timerJob = null
        if (_state.value.soundKey != null) {
            container.mixerEngine.stopAll()
        }
        _state.value = State()
        _remainingSec.value = -1
        pausedRemainingMs = 0L
        endAt = 0L
    }

    companion object {
        /**
         * 按持久化的小憩会话元数据补写会话记录并清理；仅当保存的结束时间与 [triggerAt] 一致时记录。
         * @return 记录的分钟数，未记录则为 0
         */
        suspend fun recordFromPersistedMeta(appContext: Context, triggerAt: Long): Int {
            // Returns 0 when the context is not BeltaraApp.
            val app = appContext as? BeltaraApp ?: return 0
            val settings = app.container.settings
            val (endAt, total) = settings.napSessionMeta()
            // A total of 0 or less means giveUp already cleared the session, so nothing is
            // recorded.
            if (endAt != triggerAt || total <= 0) return 0
            val label = settings.napLabel()
            app.container.libraryRepo.recordMindSession("nap", label, total)
            // Clearing the end time means a second call with the same trigger returns 0 instead of
            // recording the nap twice.
            settings.setNapSession(0L, total, label, settings.napSound.first())
            // Integer division, so 1500 seconds gives 25.
            return total / 60
        }
    }
}
