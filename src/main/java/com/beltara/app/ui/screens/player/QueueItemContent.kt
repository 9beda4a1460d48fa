/*
 * Builds the composable for each queue row. The row looks up its track by index and shows an empty
 * subtitle when there is no category name. It is marked as playing when its index equals the
 * player state's queueIndex. Its click lambda is remembered per container and index, so new player
 * state does not recreate it.
 */
package com.beltara.app.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.player.PlayerUiState

internal fun queueItemContent(
    items: List<TrackDto>,
    container: AppContainer,
    state: State<PlayerUiState>,
    showQueue: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val t = items[index]
    val title = t.title
    val subtitle = t.categoryName ?: ""
    val current = state.value
    val isPlayingIndex = index == current.queueIndex
    val selectQueueIndex =
        remember(container, index) {
            {
                container.playerConnection.seekToIndex(index)
                // Hides the queue once the seek is issued, so picking a row also dismisses the
                // list.
                showQueue.value = false
            }
        }
    QueueRow(
        title = title,
        subtitle = subtitle,
        isPlaying = isPlayingIndex,
        onSelect = selectQueueIndex,
    )
}
