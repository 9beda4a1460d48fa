/*
 * Saves the wake alarm settings with the given sound key and then reschedules the alarm, both
 * inside one coroutine launched on the supplied scope. The sound key is fixed when the object is
 * built, while every other setting comes from a State object. onSoundClick builds a WakeAlarmApply
 * and invokes it at once.
 */
package com.beltara.app.ui.screens.wake

import android.content.Context

import androidx.compose.runtime.State

import com.beltara.app.alarm.WakeAlarmScheduler
import com.beltara.app.data.local.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** [WakeScreen] 写入唤醒闹钟设置并重新调度。 @see com.beltara.app.alarm.WakeAlarmScheduler */
internal class WakeAlarmApply(
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val key: String,
    private val context: Context,
    private val enabled: State<Boolean>,
    private val time: State<Pair<Int, Int>>,
    private val repeat: State<String>,
    private val ramp: State<Int>,
) : () -> Unit {
    override fun invoke() {
        // The State values are read when the coroutine runs, not when the object is built, so the
        // latest enabled, time, repeat and ramp are saved. The key fills the slot between repeat
        // and ramp.
        scope.launch {
            store.setWakeAlarm(
                enabled.value,
                time.value.first,
                time.value.second,
                repeat.value,
                key,
                ramp.value,
            )
            // Rescheduling comes after the save in the same coroutine, so it starts only once
            // setWakeAlarm has returned.
            WakeAlarmScheduler.reschedule(context)
        }
    }
}

/** 唤醒声格子的点击：写入所选声音并重新调度。 */
internal fun onSoundClick(
    scope: CoroutineScope,
    store: SettingsStore,
    key: String,
    context: Context,
    enabled: State<Boolean>,
    time: State<Pair<Int, Int>>,
    repeat: State<String>,
    ramp: State<Int>,
) = WakeAlarmApply(scope, store, key, context, enabled, time, repeat, ramp)()
