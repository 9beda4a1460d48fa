package com.beltara.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.beltara.app.data.local.SettingsStore.Keys

/** Stores [id] as the device id unless one is already present. */
internal fun MutablePreferences.applyDefaultDeviceId(id: String) {
    // An existing id wins, so later calls never replace the first one.
    this[Keys.DEVICE_ID] = this[Keys.DEVICE_ID] ?: id
}
