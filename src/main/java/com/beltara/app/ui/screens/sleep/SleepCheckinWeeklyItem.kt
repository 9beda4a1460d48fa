/*
 * Holds a sleep stats state and renders its loaded data as the weekly card inside a lazy list.
 */
package com.beltara.app.ui.screens.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.util.UiState

internal class SleepCheckinWeeklyItem(
    private val state: UiState<SleepStatsDto>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Content must only run once state is Success; any other state fails this cast.
        WeeklyCard((state as UiState.Success<SleepStatsDto>).data)
    }
}
