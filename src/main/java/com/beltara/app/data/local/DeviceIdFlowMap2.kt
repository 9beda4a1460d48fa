package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Non-null variant: collection fails if any snapshot lacks the device id.
 */
class DeviceIdFlowMap2(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DeviceIdFlowMap2Collector(collector))
    }
}
