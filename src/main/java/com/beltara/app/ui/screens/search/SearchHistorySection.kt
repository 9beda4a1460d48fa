/*
 * Lays out the history block as a header whose action slot holds the clear-history label, a 10 dp
 * gap, and a wrapping row of history chips spaced 8 dp apart in both directions. The chips are
 * drawn with the flow row as receiver because their content is a flow row scope extension.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.ui.components.SectionHeader

/** 搜索历史。 */
// FlowRow 是实验性组件，需要 opt-in。
internal class SearchHistorySection(
    val viewModel: SearchViewModel,
    val history: State<List<String>>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The action slot builds a fresh clear-history holder each time it composes. The
            // holder remembers its own click handler.
            SectionHeader(
                title = "搜索历史",
                onAction = { ClearHistoryContent(viewModel).Content() },
            )
            Spacer(modifier = Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HistoryChipsContent(viewModel, history).apply { this@FlowRow.Content() }
            }
        }
    }
}
