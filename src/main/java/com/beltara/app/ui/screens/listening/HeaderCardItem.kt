/*
 * Holds one listening stats snapshot and, when invoked as a lazy list item, renders HeaderCard
 * with the whole snapshot and its week entries.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.ListeningStatsDto

internal class HeaderCardItem(private val stats: ListeningStatsDto) {

    @Composable
    operator fun invoke(self: LazyItemScope) {
        HeaderCard(stats = stats, days = stats.week)
    }
}
