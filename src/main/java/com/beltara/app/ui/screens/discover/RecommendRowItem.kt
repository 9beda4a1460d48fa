/*
 * Renders the recommendation section as a header, a subtitle chosen from the response's daypart,
 * and a horizontal row of recommended tracks. The subtitle is read from the state itself, while
 * the row shows whatever item and track lists the caller passes in. The view model and player
 * callback go on to each row entry unchanged.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beltara.app.data.remote.RecommendItemDto
import com.beltara.app.data.remote.RecommendResponse
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.SectionHeader
import com.beltara.app.util.UiState

// region: 推荐区（标题、时段副标题、横向列表）
@Composable
internal fun RecommendRowItem(
    recommendState: UiState<RecommendResponse>,
    recommendItems: List<RecommendItemDto>,
    viewModel: DiscoverViewModel,
    recommendTracks: List<TrackDto>,
    onOpenPlayer: () -> Unit,
) {
    Column {
        SectionHeader("为你推荐")
        // Callers must only compose this once recommendState is UiState.Success, since any other
        // state makes this cast fail.
        val subtitle = recommendSubtitle((recommendState as UiState.Success).data.daypart)
        Text(
            text = subtitle,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each entry's key is built from its track id, so a track with id 42 gets "rec-42".
            recommendItems(recommendItems, recommendTracks, viewModel, onOpenPlayer, key = { _, item -> "rec-${item.track.id}" })
        }
    }
}
// endregion
