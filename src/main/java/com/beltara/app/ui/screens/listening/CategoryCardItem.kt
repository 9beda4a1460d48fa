/*
 * Holds one listening stats snapshot and, when invoked as a lazy list item, renders CategoryCard
 * from its categories.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.ListeningStatsDto

internal class CategoryCardItem(private val stats: ListeningStatsDto) {

    @Composable
    operator fun invoke(self: LazyItemScope) {
        CategoryCard(categories = stats.categories)
    }
}
