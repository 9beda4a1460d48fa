package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.beltara.app.data.local.SettingsStore.Keys
import kotlinx.coroutines.flow.FlowCollector

class DeviceIdFlowMap1Collector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        // Null when no device id is stored; it is emitted, not skipped.
        val deviceId = p[Keys.DEVICE_ID]
        collector.emit(deviceId)
    }
}
