/*
 * Adds one lazy-list entry per recommended item, keyed by the caller's key function.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember

import com.beltara.app.data.remote.RecommendItemDto
import com.beltara.app.data.remote.TrackDto

// Cards for the recommended items; tapping one plays the whole recommended list from that position.
internal fun LazyListScope.recommendItems(
    items: List<RecommendItemDto>,
    recommendTracks: List<TrackDto>,
    viewModel: DiscoverViewModel,
    onOpenPlayer: () -> Unit,
    key: (index: Int, item: RecommendItemDto) -> Any,
) {
    // The card's index in items is used as the start position in recommendTracks, so both lists
    // are expected to line up position for position.
    itemsIndexed(items = items, key = key) { index, item ->
        val onTap = remember(viewModel, recommendTracks, index, onOpenPlayer) {
            {
                viewModel.playRecommended(recommendTracks, index)
                onOpenPlayer()
            }
        }
        RecommendCard(item, onTap)
    }
}
