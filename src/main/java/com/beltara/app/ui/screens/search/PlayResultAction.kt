/*
 * Bundles the view model, tapped position, results state and navigation callback into one
 * function.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.runtime.State

/** 点搜索结果后从该位置播放结果列表，并打开播放页。 */
internal class PlayResultAction(
    val viewModel: SearchViewModel,
    val index: Int,
    val onOpenPlayer: () -> Unit,
    val state: State<SearchUiState>,
) : () -> Unit {
    override fun invoke() {
        // Results are read when the tap happens, so the list being shown at that moment is the one
        // played.
        viewModel.playResultAt(state.value.results, index)
        onOpenPlayer()
    }
}
