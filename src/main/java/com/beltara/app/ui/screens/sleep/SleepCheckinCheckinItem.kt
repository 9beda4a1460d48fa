/*
 * Renders the check-in card as a lazy list item. It combines the loaded stats with the submitting
 * and justCheckedIn flags from the screen state, and sends each mood and note the card submits to
 * the view model's checkin.
 */
package com.beltara.app.ui.screens.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.util.UiState

internal class SleepCheckinCheckinItem(
    private val state: UiState<SleepStatsDto>,
    private val viewModel: SleepViewModel,
    private val uiState: androidx.compose.runtime.State<SleepUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The cast throws unless state is Success, so the caller must check first.
        val data = (state as UiState.Success<SleepStatsDto>).data
        // Reading uiState.value in composition recomposes the item when submitting or
        // justCheckedIn change.
        val submitting = uiState.value.submitting
        val justCheckedIn = uiState.value.justCheckedIn
        CheckinCard(data, submitting, justCheckedIn, { mood, note ->
            viewModel.checkin(mood, note)
        })
    }
}
