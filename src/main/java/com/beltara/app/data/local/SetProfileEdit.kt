/*
 * Builds one DataStore edit for the profile fields.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * An empty avatar removes its key, while nickname and bio are stored even when empty.
 */
internal fun setProfileEdit(nickname: String, avatar: String, bio: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsStore.Keys.NICKNAME] = nickname
    if (avatar.isEmpty()) prefs.remove(SettingsStore.Keys.AVATAR) else prefs[SettingsStore.Keys.AVATAR] = avatar
    prefs[SettingsStore.Keys.BIO] = bio
}
