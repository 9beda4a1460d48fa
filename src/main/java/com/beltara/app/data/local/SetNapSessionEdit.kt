package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 午休会话的 preference 编辑块。
 *
 * 写入 NAP_END_AT / NAP_TOTAL_SEC / NAP_LABEL / NAP_SOUND 四个键。
 */
internal fun setNapSessionEdit(
    endAt: Long,
    totalSec: Int,
    label: String,
    soundKey: String?,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.NAP_END_AT] = endAt
    prefs[SettingsStore.Keys.NAP_TOTAL_SEC] = totalSec
    prefs[SettingsStore.Keys.NAP_LABEL] = label
    // A null sound key is stored as an empty string.
    prefs[SettingsStore.Keys.NAP_SOUND] = soundKey ?: ""
}
