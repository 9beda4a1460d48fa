/*
 * Draws the community feed header: a title that takes the leftover width, then two filter chips
 * that switch the feed tab. Each chip reads its selected state from uiState and sends its tab
 * string to viewModel.setTab, so selection follows the view model's state rather than any local
 * state.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Extends LazyItemScope so it can be called inside a lazy list item, and it reads uiState.value
 * during composition, so a change of tab recomposes the row.
 */
@Composable
fun LazyItemScope.CommunityChipRow(
    viewModel: CommunityViewModel,
    uiState: State<FeedUiState>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the chips leave, which pushes both chips to the
        // end of the row.
        Text(
            text = "社区",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineMedium
        )
        // Selected only when tab equals "latest" exactly, so a tab value other than "latest" or
        // "hot" leaves both chips unselected.
        FilterChip(
            selected = uiState.value.tab == "latest",
            onClick = { viewModel.setTab("latest") },
            label = { Text("最新") },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = MaterialTheme.colorScheme.surface,
                labelColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                selectedLabelColor = MaterialTheme.colorScheme.primary
            )
        )
        Spacer(Modifier.width(8.dp))
        // Uses the same colors as the first chip; clicking passes "hot", and selection again
        // depends on tab equalling that exact string.
        FilterChip(
            selected = uiState.value.tab == "hot",
            onClick = { viewModel.setTab("hot") },
            label = { Text("热门") },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = MaterialTheme.colorScheme.surface,
                labelColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                selectedLabelColor = MaterialTheme.colorScheme.primary
            )
        )
    }
}
