package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 闹钟设置的编辑块。写入六个设置（使能、时、分、
 * 重复、铃声、渐强秒数）。
 */
internal fun setWakeAlarmEdit(
    enabled: Boolean,
    hour: Int,
    minute: Int,
    repeat: String,
    sound: String,
    rampSec: Int,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.WAKE_ENABLED] = enabled
    prefs[SettingsStore.Keys.WAKE_HOUR] = hour
    prefs[SettingsStore.Keys.WAKE_MINUTE] = minute
    prefs[SettingsStore.Keys.WAKE_REPEAT] = repeat
    prefs[SettingsStore.Keys.WAKE_SOUND] = sound
    prefs[SettingsStore.Keys.WAKE_RAMP_SEC] = rampSec
}
