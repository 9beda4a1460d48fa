/*
 * Shows the hot list's error message at full width, with retry wired to refresh; the cast requires
 * hotState to already be UiState.Error.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState

@Composable
internal fun HotErrorItem(hotState: UiState<List<TrackDto>>, viewModel: CommunityViewModel) {
    ErrorView((hotState as UiState.Error).message, onRetry = viewModel::refresh, modifier = Modifier.fillMaxWidth())
}
