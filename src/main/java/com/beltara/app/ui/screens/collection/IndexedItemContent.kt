/*
 * Builds one numbered row of a lazy collection list from its position. It marks whether the track
 * at that index is done and whether it is now playing, builds a subtitle, and wires callbacks that
 * start playback from that position or toggle done through the view model.
 */
package com.beltara.app.ui.screens.collection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.player.PlayerUiState
import com.beltara.app.util.formatSeconds

internal class IndexedItemContent(
    private val items: List<TrackDto>,
    private val data: CollectionDto,
    private val viewModel: CollectionViewModel,
    private val onOpenPlayer: () -> Unit,
    private val player: State<PlayerUiState>,
    private val ui: State<CollectionUiState>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val done = item.id in data.doneTrackIds
        val current = player.value.currentTrack?.id == item.id
        // A null category is dropped, so the subtitle may be only the duration; with both present
        // they join with a middle dot.
        val subtitle = listOfNotNull(item.categoryName, formatSeconds(item.durationSec)).joinToString(" · ")
        // Remembered by its inputs, so the row keeps the same callback object across
        // recompositions until one of them changes.
        val onClick = remember(viewModel, data, index, onOpenPlayer) {
            PlayTrackAction(viewModel, data, index, onOpenPlayer)
        }
        val toggleDone = remember(viewModel, item) {
            ToggleDoneAction(viewModel, item)
        }
        // Row numbers are one-based (index 0 shows 1); done is shown only while logged in, and
        // albums get no done toggle.
        NumberedTrackRow(
            index + 1,
            item.title,
            subtitle,
            current,
            done && ui.value.loggedIn,
            ui.value.loggedIn && data.kind != "album",
            onClick,
            toggleDone,
        )
    }
}
