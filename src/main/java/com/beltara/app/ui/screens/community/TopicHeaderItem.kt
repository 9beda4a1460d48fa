/*
 * Draws the topic header with the decoded topic name and track count, and wires its play button to
 * queue the whole list.
 */
package com.beltara.app.ui.screens.community

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.ui.components.hapticTap

internal class TopicHeaderItem(
    private val decoded: String,
    private val items: List<TrackDto>,
    private val onClose: () -> Unit,
    private val view: View,
    private val container: AppContainer,
    private val onOpenPlayer: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Keyed on every captured input, so the play lambda is rebuilt when any of them changes;
        // it gives haptic feedback, queues all items from index 0, then opens the player.
        val onPlay = remember(view, container, items, onOpenPlayer) {
            {
                view.hapticTap(); container.playerConnection.playQueue(items, 0); onOpenPlayer(); Unit
            }
        }
        TopicHeader(topic = decoded, count = items.size, onClose = onClose, onOpenPlayer = onPlay)
    }
}
