/*
 * Builds one DataStore edit that writes the reminder enabled flag, hour and minute in a single
 * transaction.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setReminderEdit(enabled: Boolean, hour: Int, minute: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.REMINDER_ENABLED] = enabled
    prefs[SettingsStore.Keys.REMINDER_HOUR] = hour
    prefs[SettingsStore.Keys.REMINDER_MINUTE] = minute
}
