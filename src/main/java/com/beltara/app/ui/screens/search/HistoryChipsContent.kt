/*
 * Emits one history chip per stored keyword into a flow row, and tapping a chip runs a search for
 * that keyword through the view model.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class HistoryChipsContent(
    val viewModel: SearchViewModel,
    val history: State<List<String>>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Reading the state's value here makes this recompose when the history changes, and an
        // empty list emits no chips.
        history.value.forEach { keyword ->
            HistoryChip(
                keyword = keyword,
                onClick = remember(viewModel, keyword) { { viewModel.searchKeyword(keyword) } },
            )
        }
    }
}
