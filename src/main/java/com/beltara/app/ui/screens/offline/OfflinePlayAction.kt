/*
 * Plays one offline track, using the whole given track list as the queue, and then opens the
 * player page.
 */
package com.beltara.app.ui.screens.offline

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.offline.OfflineItem

internal class OfflinePlayAction(
    private val tracks: List<TrackDto>,
    private val container: AppContainer,
    private val onOpenPlayer: () -> Unit,
    private val item: OfflineItem
) : () -> Unit {
    override fun invoke() {
        // Matches on track id, so the first match wins when ids repeat; with no match (index -1),
        // nothing plays and the player does not open.
        tracks.indexOfFirst { it.id == item.track.id }.takeIf { it >= 0 }?.let { idx ->
            container.playerConnection.playQueue(tracks, idx); onOpenPlayer()
        }
    }
}

/** 播放离线列表中的这一首（整张离线列表作为队列）并打开播放页。 */
internal fun openOfflineTrack(tracks: List<TrackDto>, container: AppContainer, onOpenPlayer: () -> Unit, item: OfflineItem) =
    OfflinePlayAction(tracks, container, onOpenPlayer, item)()
