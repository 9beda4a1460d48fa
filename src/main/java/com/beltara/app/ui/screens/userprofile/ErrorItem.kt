/*
 * Shows the message from a failed track list state in a full-width error view whose retry callback
 * refreshes the view model.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState

/** 列表加载失败时显示的错误项，可重新刷新。 */
@Composable
internal fun ErrorItem(
    listState: UiState<List<TrackDto>>,
    viewModel: UserProfileViewModel,
) {
    // Throws ClassCastException unless listState is UiState.Error.
    val message = (listState as UiState.Error).message
    // Keyed on viewModel, so recompositions reuse one callback until the view model changes.
    val refresh = remember(viewModel) { RefreshReference(viewModel) }
    ErrorView(message, refresh, Modifier.fillMaxWidth())
}
