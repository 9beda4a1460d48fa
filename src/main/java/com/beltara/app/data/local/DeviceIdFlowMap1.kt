package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the device id from each preferences snapshot, or null while none is stored.
 */
class DeviceIdFlowMap1(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DeviceIdFlowMap1Collector(collector))
    }
}
