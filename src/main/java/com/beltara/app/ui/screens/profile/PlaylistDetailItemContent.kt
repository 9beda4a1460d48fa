/*
 * Renders one playlist row as a TrackCard next to a trailing delete button, for the track at index
 * in items.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltara.app.data.remote.PlaylistDetailDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.TrackCard

internal class PlaylistDetailItemContent(
    private val items: List<TrackDto>,
    private val onRemove: (Long) -> Unit,
    private val onPlay: (List<TrackDto>, Int) -> Unit,
    private val detail: PlaylistDetailDto,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        val dto = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the card take all width the delete button leaves, so the button
            // keeps its natural size.
            Box(Modifier.weight(1f)) {
                // Playback starts from detail.tracks at this index, so index must point at the
                // same track there as in items; the card's favorite control is hidden and its
                // callback is empty.
                TrackCard(track = dto, onClick = { onPlay(detail.tracks, index) }, onFavorite = {}, showFavorite = false)
            }
            // The track id is converted with toLong because onRemove takes a Long.
            IconButton(onClick = { onRemove(dto.id.toLong()) }) {
                Icon(Icons.Default.Delete, contentDescription = "Remove")
            }
        }
    }
}
