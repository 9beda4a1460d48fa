package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.beltara.app.data.local.SettingsStore.Keys
import kotlinx.coroutines.flow.FlowCollector

class DeviceIdFlowMap2Collector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        // Throws NullPointerException if the key is absent, which ends collection, so a device id
        // must be stored first.
        val deviceId = p[Keys.DEVICE_ID]!!
        collector.emit(deviceId)
    }
}
