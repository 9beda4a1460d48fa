/*
 * Builds a DataStore edit that sets only the wake alarm enabled flag.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWakeEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.WAKE_ENABLED] = enabled
}
