/*
 * Renders one row of a lazy track list as a TrackCard for the track at index in items; the
 * LazyItemScope receiver is accepted but never used.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.TrackCard

internal class ListContentItemContent(
    private val items: List<TrackDto>,
    private val onPlay: (List<TrackDto>, Int) -> Unit,
    private val tracks: List<TrackDto>,
    private val showFavorite: Boolean,
    private val onToggleFavorite: (TrackDto) -> Unit,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        val dto = items[index]
        // Playback is handed the tracks list with this same index, and a favorite tap does nothing
        // unless showFavorite is true.
        TrackCard(
            track = dto,
            onClick = { onPlay(tracks, index) },
            onFavorite = { if (showFavorite) onToggleFavorite(dto) },
        )
    }
}
