/*
 * Drops the saved search history by removing its key rather than storing an empty value.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.beltara.app.data.local.SettingsStore.Keys

/** Clears search history. */
internal fun MutablePreferences.clearSearchHistory() {
    remove(Keys.SEARCH_HISTORY)
}
