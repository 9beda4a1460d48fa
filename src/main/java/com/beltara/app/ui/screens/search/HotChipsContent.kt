/*
 * Emits ranked chips for the hot searches held in the UI state, and each tap searches that chip's
 * keyword.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class HotChipsContent(
    val state: State<SearchUiState>,
    val viewModel: SearchViewModel,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Ranks start at one, so index 0 is shown as rank 1. Each click handler is remembered per
        // view model and entry, so a changed entry gets a new handler.
        state.value.hot.forEachIndexed { index, dto ->
            HotChip(
                rank = index + 1,
                keyword = dto.keyword,
                count = dto.count,
                onClick = remember(viewModel, dto) { { viewModel.searchKeyword(dto.keyword) } },
            )
        }
    }
}
