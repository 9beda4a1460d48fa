package com.beltara.app.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.util.UiState

/**
 * Adapts the hot list to an item-content lambda. The queue stays empty while hotState holds no
 * data.
 */
private class HotRankItemContent(
    private val items: List<TrackDto>,
    private val viewModel: CommunityViewModel,
    private val hotState: UiState<*>,
    private val onOpenPlayer: () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Ranks are 1-based: index 0 shows rank 1, index 9 shows rank 10.
        HotRankCard(
            rank = index + 1,
            track = dto,
            onClick = {
                val queue = if (hotState.data != null) viewModel.getHotQueue(index) else emptyList()
                MusicPlayerManager.setQueue(queue, keepIndex = true)
                onOpenPlayer()
            },
        )
    }
}
