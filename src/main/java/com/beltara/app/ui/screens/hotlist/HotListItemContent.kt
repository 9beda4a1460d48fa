/*
 * Builds the content for each ranked row. Ranks up to 3 are marked as top three (rank 3 is, rank 4
 * is not), and tapping a row plays the track queue from that row's index.
 */
package com.beltara.app.ui.screens.hotlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.HotListItemDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

object HotListItemContent {
    operator fun invoke(
        items: List<HotListItemDto>,
        container: AppContainer,
        tracks: List<TrackDto>,
        onOpenPlayer: () -> Unit,
    ): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val item = items[index]
        HotRankRow(
            hot = item,
            isTop3 = item.rank <= 3,
            onClick = remember(container, tracks, index, onOpenPlayer) {
                // The click object is remembered against these four keys, so the row keeps one
                // instance until a key changes. The index doubles as the queue start, so the item
                // at index 4 starts playback at tracks[4].
                HotListPlayClick(container, tracks, index, onOpenPlayer)
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
