/*
 * Builds a DataStore edit that stores the last check-in date string exactly as given.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastCheckinDateEdit(date: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.LAST_CHECKIN_DATE] = date
}
