package com.beltara.app.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.util.UiState

/**
 * Adapts the feed list to an item-content lambda. A tap on play builds the queue only when
 * feedState holds data, and is otherwise empty.
 */
private class FeedItemContent(
    private val items: List<TrackDto>,
    private val viewModel: CommunityViewModel,
    private val feedState: UiState<*>,
    private val onOpenPlayer: () -> Unit,
    private val navToTopic: (com.beltara.app.data.remote.TopicDto) -> Unit,
    private val navToUserProfile: (String) -> Unit,
    private val commentTarget: MutableState<TrackDto?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the lazy list must be
        // sized from this same list.
        val dto = items[index]
        FeedCard(
            track = dto,
            onPlayClick = {
                val queue = if (feedState.data != null) viewModel.getFeedQueue(index) else emptyList()
                MusicPlayerManager.setQueue(queue, keepIndex = true)
                onOpenPlayer()
            },
            onLikeClick = { viewModel.toggleLike(dto) },
            onCommentClick = { commentTarget.value = dto },
            onTopicClick = { topic -> navToTopic(topic) },
            onUserClick = { userId -> navToUserProfile(userId) },
        )
    }
}
