/*
 * Builds a DataStore edit for the custom routine JSON.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Null removes the key; any other string, even an empty one, is stored.
 */
internal fun setCustomRoutineJsonEdit(json: String?): suspend (MutablePreferences) -> Unit =
    { prefs ->
        if (json == null) prefs.remove(SettingsStore.Keys.CUSTOM_ROUTINE)
        else prefs[SettingsStore.Keys.CUSTOM_ROUTINE] = json
    }
