/*
 * Removes the token and the email, nickname, avatar, provider, user id and bio entries from the
 * preferences.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.beltara.app.data.local.SettingsStore.Keys

internal fun MutablePreferences.clearAuth() {
    remove(Keys.TOKEN); remove(Keys.EMAIL); remove(Keys.NICKNAME); remove(Keys.AVATAR); remove(Keys.PROVIDER); remove(Keys.USER_ID); remove(Keys.BIO)
}
