/*
 * Projects a Preferences stream onto the reminder flag, emitting one Boolean per source snapshot.
 * Collecting it collects the source through a wrapping collector.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * ReminderEnabledFlow — DataStore Preference 流的轻量投影。
 *
 * 相当于 `map { prefs[REMINDER_ENABLED] ?: false }`，未设置时为 false。
 */
class ReminderEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(Collector(collector))

    private class Collector(
        private val downstream: FlowCollector<Boolean>,
    ) : FlowCollector<Preferences> {

        // A missing key yields false, so subscribers never see null. An unchanged flag is emitted
        // again whenever other keys change.
        override suspend fun emit(value: Preferences) =
            downstream.emit(value[SettingsStore.Keys.REMINDER_ENABLED] ?: false)
    }
}
