/*
 * Click handler that plays a collection's tracks from one index, then opens the player.
 */
package com.beltara.app.ui.screens.collection

import com.beltara.app.data.remote.CollectionDto

internal class PlayTrackAction(
    private val viewModel: CollectionViewModel,
    private val data: CollectionDto,
    private val index: Int,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Playback is started before the player opens.
        viewModel.playFrom(data.tracks, index)
        onOpenPlayer()
    }
}
