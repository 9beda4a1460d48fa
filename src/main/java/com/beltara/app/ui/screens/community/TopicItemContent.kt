package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState

/**
 * Renders one topic row as a FeedCard for items[index] and builds each callback as a small action
 * object: play from this index, toggle the like into the shared state, go to the author, and no-op
 * comment and topic handlers. remember keeps these objects stable across recompositions, so
 * FeedCard gets the same instances until a key changes.
 */
internal class TopicItemContent(
    private val items: List<TrackDto>,
    private val container: AppContainer,
    private val tracksState: UiState<List<TrackDto>>,
    private val onOpenPlayer: () -> Unit,
    private val navToUserProfile: (Long) -> Unit,
    private val state: MutableState<UiState<List<TrackDto>>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be below items.size.
        val item = items[index]
        // The remember keys decide when each action is rebuilt.
        FeedCard(
            track = item,
            onClick = remember(container, tracksState, index, onOpenPlayer) { PlayTopicTrackAction(container, tracksState, index, onOpenPlayer) },
            onLike = remember(container, item, tracksState) { ToggleLikeAction(container, item, tracksState, state) },
            onComment = remember { NoOpAction },
            modifier = Modifier.padding(horizontal = 16.dp),
            onTopicClick = remember { NoOpStringAction },
            onAuthorClick = remember(navToUserProfile) { NavigateToProfileIfValid(navToUserProfile) },
        )
    }
}
