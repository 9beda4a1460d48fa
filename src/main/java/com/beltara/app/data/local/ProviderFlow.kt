/*
 * Projects a Preferences stream onto the provider string. Each snapshot from the source becomes
 * exactly one emitted value, which is null while the key is unset.
 */
package com.beltara.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * ProviderFlow — DataStore Preference 流的轻量投影。
 *
 * 相当于 `map { it[PROVIDER] }` —— 直接从 Preferences 提取 provider 字符串（可能为 null）。
 */
class ProviderFlow(private val source: Flow<Preferences>) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(Collector(collector))

    private class Collector(
        private val downstream: FlowCollector<String?>,
    ) : FlowCollector<Preferences> {

        // Emits once per snapshot, so an unchanged provider is repeated whenever other keys
        // change.
        override suspend fun emit(value: Preferences) =
            downstream.emit(value[SettingsStore.Keys.PROVIDER])
    }
}
