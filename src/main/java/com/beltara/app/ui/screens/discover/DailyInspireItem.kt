/*
 * Renders the daily inspiration entry of a lazy list. The inspiration's date, weekday, quote text
 * and theme go to DailyInspireCard together with a track, and a tap hands that track to the view
 * model's playDaily and then calls onOpenPlayer.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.data.remote.InspireDto

internal class DailyInspireItem(
    private val inspire: InspireDto,
    private val data: DiscoverResponse,
    private val viewModel: DiscoverViewModel,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // This uses the same fallback as the click handler, so the card shows the track a tap
        // would play. It is null when neither the inspiration nor the response has one.
        val inspireTrack = inspire.track ?: data.daily

        // Falls back to the daily track when the inspiration has none; does nothing if neither exists.
        val onCardClick = remember(inspire, data, viewModel, onOpenPlayer) {
            {
                val track = inspire.track ?: data.daily
                if (track != null) {
                    viewModel.playDaily(track)
                    onOpenPlayer()
                }
            }
        }
        DailyInspireCard(
            inspire.date,
            inspire.weekday,
            inspire.quote.text,
            inspire.quote.theme,
            inspireTrack,
            onCardClick,
        )
    }
}
