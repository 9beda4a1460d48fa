/*
 * Click action that starts the given tracks from a fixed index and then opens the player.
 */
package com.beltara.app.ui.screens.hotlist

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

/**
 * Being a plain class, it compares by identity, so a remembered instance stays the same object.
 */
class HotListPlayClick(
    private val container: AppContainer,
    private val tracks: List<TrackDto>,
    private val index: Int,
    private val onOpenPlayer: () -> Unit,
) : (() -> Unit) {
    override fun invoke() {
        container.playerConnection.playQueue(tracks, index)
        onOpenPlayer()
    }
}
