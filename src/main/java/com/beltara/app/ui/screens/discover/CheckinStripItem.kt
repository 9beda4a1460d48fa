/*
 * Feeds today's check-in flag and the streak count from the discover UI state into the check-in
 * strip.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun CheckinStripItem(
    navToCheckin: () -> Unit,
    uiState: State<DiscoverUiState>,
) {
    val stats = uiState.value.sleepStats
    // Before any sleep stats exist, the strip shows not checked in and a streak of 0.
    CheckinStrip(
        stats?.checkedToday ?: false,
        stats?.streak ?: 0,
        navToCheckin,
    )
}
