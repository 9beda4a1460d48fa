/*
 * Shows a primary-colored, clickable text link for a discover section. A tap calls navToCategory
 * with the section's category key and the section's title.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.beltara.app.data.remote.DiscoverSectionDto

class SectionCategoryLink(
    private val section: DiscoverSectionDto,
    private val navToCategory: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // A null categoryKey draws nothing, so sections without a key get no link.
        section.categoryKey?.let { key ->
            Text(
                text = "\u5168\u90e8",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable { navToCategory(key, section.title) },
            )
        }
    }
}
