/*
 * Draws one section track as a square card. A tap starts the section's tracks playing at this
 * index, then opens the player.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.DiscoverSectionDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.SquareTrackCard

class SectionTrackItem(
    private val items: List<*>,
    private val viewModel: DiscoverViewModel,
    private val section: DiscoverSectionDto,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] is cast to TrackDto, so any other element type throws. The same index i selects
        // the track in section.tracks.
        SquareTrackCard(
            track = items[i] as TrackDto,
            onClick = {
                viewModel.playSection(section.tracks, i)
                onOpenPlayer()
            },
        )
    }
}
