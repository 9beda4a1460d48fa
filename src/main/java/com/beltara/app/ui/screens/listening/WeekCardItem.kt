/*
 * Holds one listening stats snapshot and, when invoked as a lazy list item, renders WeekCard from
 * its week entries and total week seconds.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.ListeningStatsDto

internal class WeekCardItem(private val stats: ListeningStatsDto) {

    @Composable
    operator fun invoke(self: LazyItemScope) {
        WeekCard(days = stats.week, totalSec = stats.weekSec)
    }
}
