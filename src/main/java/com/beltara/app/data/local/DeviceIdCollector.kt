/*
 * Receives each preferences snapshot and passes only its device id downstream, or null when no
 * device id is stored.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.beltara.app.data.local.SettingsStore.Keys
import kotlinx.coroutines.flow.FlowCollector

class DeviceIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val deviceId = value[Keys.DEVICE_ID]
        collector.emit(deviceId)
    }
}
