/*
 * Writes the continuous play on/off flag to the preferences, replacing any earlier value.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.beltara.app.data.local.SettingsStore.Keys

/** Sets continuous play mode. */
internal fun MutablePreferences.setContinuousPlay(enabled: Boolean) {
    this[Keys.CONTINUOUS_PLAY] = enabled
}
