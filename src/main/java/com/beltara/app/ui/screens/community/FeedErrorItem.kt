/*
 * Shows the feed's error message at full width, with a retry that calls the view model's refresh;
 * the cast means feedState must already be UiState.Error.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState

@Composable
internal fun FeedErrorItem(feedState: UiState<List<TrackDto>>, viewModel: CommunityViewModel) {
    ErrorView((feedState as UiState.Error).message, onRetry = viewModel::refresh, modifier = Modifier.fillMaxWidth())
}
