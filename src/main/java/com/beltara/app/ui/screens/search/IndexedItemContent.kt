/*
 * Renders one search result row as a TrackCard. Clicking runs PlayResultAction for that index, and
 * the favorite button toggles that track through the view model.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.TrackCard

internal class IndexedItemContent(
    private val items: List<TrackDto>,
    private val viewModel: SearchViewModel,
    private val uiState: State<SearchUiState>,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        TrackCard(
            track = item,
            onClick = remember(viewModel, index, uiState, onOpenPlayer) {
                // Keyed on the index and the State holder rather than its current value, so
                // recomposition reuses the same action object.
                PlayResultAction(viewModel, index, onOpenPlayer, uiState)
            },
            onFavorite = remember(viewModel, item) {
                { viewModel.toggleFavorite(item) }
            },
        )
    }
}
