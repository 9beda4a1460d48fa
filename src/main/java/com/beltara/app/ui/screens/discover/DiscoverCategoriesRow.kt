package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.ui.components.SectionHeader

/**
 * Draws the category chips; the selection is read from the State holder during composition, so
 * chips recompose when the selected category changes.
 */
class DiscoverCategoriesRow(
    private val uiState: State<DiscoverUiState>,
    private val navToCategory: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
            SectionHeader(title = "\u5168\u90e8\u5206\u7c7b")
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Category keys, one chip each
                val categories = "sleep,whitenoise,focus,nature,meditation,music,story,asmr,brainwave".split(",")
                // The key serves as chip label, category key and title alike, since no separate
                // display name exists.
                items(categories) { key ->
                    MusicChip(
                        label = key,
                        selected = uiState.value.discSelectedCategory == key,
                        onClick = { navToCategory(key, key) },
                    )
                }
            }
        }
    }
}
