/*
 * Draws one album card for a list index. Opening the card navigates by the collection key. Playing
 * hands its tracks to the view model and then calls onOpenPlayer.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.CollectionDto

internal class AlbumItemContent(
    private val items: List<CollectionDto>,
    private val navToCollection: (String) -> Unit,
    private val viewModel: DiscoverViewModel,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items.
        val c = items[index]
        AlbumCard(
            col = c,
            onOpen = { navToCollection(c.key) },
            onPlay = {
                viewModel.playCollection(c.tracks)
                onOpenPlayer()
            },
        )
    }
}
