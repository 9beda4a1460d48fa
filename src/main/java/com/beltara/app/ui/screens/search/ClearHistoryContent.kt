/*
 * Renders a small dimmed label that clears the search history through the view model when tapped.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** 清空历史。 */
internal class ClearHistoryContent(val viewModel: SearchViewModel) {
    @Composable
    fun Content() {
        // The click lambda is remembered per view model, so recomposition reuses the same handler
        // instead of making a new one.
        Text(
            modifier = Modifier.clickable(onClick = remember(viewModel) { { viewModel.clearHistory() } }),
            text = "清空",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
        )
    }
}
