/*
 * Passes the device id from each preferences snapshot downstream as a non-null value.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.beltara.app.data.local.SettingsStore.Keys
import kotlinx.coroutines.flow.FlowCollector

class RequiredDeviceIdCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The !! throws a NullPointerException when a snapshot has no device id, which ends the
        // collection.
        val deviceId = value[Keys.DEVICE_ID]!!
        collector.emit(deviceId)
    }
}
