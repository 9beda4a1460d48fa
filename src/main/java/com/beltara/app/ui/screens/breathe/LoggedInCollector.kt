/*
 * Turns a stream of nullable strings into a Boolean produced state.
 */
package com.beltara.app.ui.screens.breathe

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

internal class LoggedInCollector(private val scope: ProduceStateScope<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Each emission overwrites the state, so null after a non-null value sets it back to
        // false.
        scope.value = value != null
    }
}
