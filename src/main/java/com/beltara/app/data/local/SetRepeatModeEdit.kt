/*
 * Builds a DataStore edit that stores the player repeat mode as a raw integer.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRepeatModeEdit(mode: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.PLAYER_REPEAT_MODE] = mode
}
