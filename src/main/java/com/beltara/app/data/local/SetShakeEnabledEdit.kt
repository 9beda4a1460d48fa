/*
 * Builds a DataStore edit that writes the shake setting's on/off flag.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setShakeEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.SHAKE_ENABLED] = enabled
}
