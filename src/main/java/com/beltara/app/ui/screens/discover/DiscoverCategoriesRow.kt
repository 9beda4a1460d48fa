package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.ui.components.SectionHeader

/**
 * Draws the category chips; a tap opens that category under its Chinese name.
 */
class DiscoverCategoriesRow(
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
                // The chip label and the category title are the key's Chinese name.
                items(categories) { key ->
                    MusicChip(
                        label = categoryNameOf(key),
                        selected = false,
                        onClick = { navToCategory(key, categoryNameOf(key)) },
                    )
                }
            }
        }
    }
}
