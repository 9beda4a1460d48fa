/*
 * Stores the sign-in token and profile fields in the preferences in one edit.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.beltara.app.data.local.SettingsStore.Keys

internal fun MutablePreferences.setAuth(token: String, account: String, nickname: String, provider: String,
                                        avatar: String, userId: Long, bio: String) {
    this[Keys.TOKEN] = token; this[Keys.EMAIL] = account
    this[Keys.NICKNAME] = nickname; this[Keys.PROVIDER] = provider
    // An empty avatar removes the key rather than storing an empty string.
    if (avatar.isEmpty()) remove(Keys.AVATAR) else this[Keys.AVATAR] = avatar
    // A userId of zero or below keeps the old id, and the bio is always written.
    if (userId > 0) this[Keys.USER_ID] = userId; this[Keys.BIO] = bio
}
