/*
 * A nullable device id flow that collects the preferences flow through a DeviceIdCollector wrapped
 * around each downstream collector.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DeviceIdCollector(collector))
    }
}
