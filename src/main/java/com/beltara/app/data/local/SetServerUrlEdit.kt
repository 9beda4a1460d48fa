/*
 * Builds a DataStore edit that stores a normalized server URL.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Whitespace is trimmed first, then every trailing slash, so " x// " becomes "x".
 */
internal fun setServerUrlEdit(url: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.SERVER_URL] = url.trim().trimEnd('/')
}
