package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.data.remote.InspireDto

/**
 * The card for the day's inspiration: date, weekday, quote and an optional track to play.
 */
internal class DailyInspireItem(
    private val inspire: InspireDto,
    private val data: DiscoverResponse,
    private val viewModel: DiscoverViewModel,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        val insp = inspire
        val resp = data
        val vm = viewModel
        val open = onOpenPlayer
        // Same fallback as the click handler, so the card shows the track it would play; null when
        // neither is set.
        val inspireTrack = insp.track ?: resp.daily

        // Falls back to the daily track when the inspiration has none; does nothing if neither exists.
        val onCardClick = remember(insp, resp, vm, open) {
            {
                val track = insp.track ?: resp.daily
                if (track != null) {
                    vm.playDaily(track)
                    open()
                }
            }
        }
        DailyInspireCard(
            insp.date,
            insp.weekday,
            insp.quote.text,
            insp.quote.theme,
            inspireTrack,
            onCardClick,
        )
    }
}
