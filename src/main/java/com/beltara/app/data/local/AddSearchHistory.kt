package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.beltara.app.data.local.SettingsStore.Keys

/** Prepends [kw] to the search history; keeps the 10 most recent entries. */
internal fun MutablePreferences.addSearchHistory(kw: String) {
    val existing = get(Keys.SEARCH_HISTORY)?.split(SettingsStore.SEARCH_HISTORY_SEP)?.filter { it.isNotBlank() } ?: emptyList()
    // An earlier copy of kw is removed, so repeating a search moves it to the front.
    val updated = (listOf(kw) + existing.filter { it != kw }).take(SettingsStore.MAX_SEARCH_HISTORY)
    set(Keys.SEARCH_HISTORY, updated.joinToString(SettingsStore.SEARCH_HISTORY_SEP))
}
