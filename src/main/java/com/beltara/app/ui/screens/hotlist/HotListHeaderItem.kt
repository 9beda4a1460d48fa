/*
 * Builds the hot list header item with the date and entry count, and wires its play action to
 * queue every track from the first one.
 */
package com.beltara.app.ui.screens.hotlist

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.HotListItemDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.ui.components.hapticTap

object HotListHeaderItem {
    /**
     * The play action runs in this order: haptic tap, then playQueue(tracks, 0), then
     * onOpenPlayer, so the queue is set before the player opens. The count comes from items, not
     * tracks.
     */
    operator fun invoke(
        date: String,
        items: List<HotListItemDto>,
        onClose: () -> Unit,
        view: View,
        container: AppContainer,
        tracks: List<TrackDto>,
        onOpenPlayer: () -> Unit,
    ): @Composable LazyItemScope.() -> Unit =
        {
            HotListHeader(
                date = date,
                count = items.size,
                onClose = onClose,
                onOpenPlayer = {
                    view.hapticTap()
                    container.playerConnection.playQueue(tracks, 0)
                    onOpenPlayer()
                },
            )
        }
}
