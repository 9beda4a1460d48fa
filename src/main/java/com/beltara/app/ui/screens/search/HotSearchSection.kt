/*
 * Lays out the hot search block as a header, a 10 dp gap, then a wrapping row of hot chips spaced
 * 8 dp apart in both directions. The chips' content is an extension on the flow row scope, so it
 * is called inside the FlowRow with that row as its receiver.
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

/** 热门搜索。 */
// FlowRow 是实验性组件，需要 opt-in。
internal class HotSearchSection(
    val state: State<SearchUiState>,
    val viewModel: SearchViewModel,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionHeader(title = "热门搜索")
            Spacer(modifier = Modifier.height(10.dp))
            // A new chips holder is built each time this block recomposes. It only carries the
            // state and view model it is given.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { HotChipsContent(state, viewModel).apply { this@FlowRow.Content() } }
        }
    }
}
