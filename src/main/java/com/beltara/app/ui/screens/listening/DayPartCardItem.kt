/*
 * Holds one listening stats snapshot and, when invoked as a lazy list item, renders DayPartCard
 * from its dayparts.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.ListeningStatsDto

internal class DayPartCardItem(private val stats: ListeningStatsDto) {

    @Composable
    operator fun invoke(self: LazyItemScope) {
        DayPartCard(dayParts = stats.dayparts)
    }
}
