/*
 * A non-null device id flow over preferences, so each snapshot must already hold a device id or
 * collection throws.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RequiredDeviceIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(RequiredDeviceIdCollector(collector))
    }
}
