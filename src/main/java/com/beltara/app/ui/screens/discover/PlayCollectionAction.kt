/*
 * A callable that plays a collection's tracks through the view model, then opens the player.
 */
package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.CollectionDto

/** 集合卡片的播放按钮：播放整组曲目并打开播放器。 */
private class PlayCollectionAction(
    private val viewModel: DiscoverViewModel,
    private val collection: CollectionDto,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Playback is requested before the player opens.
        viewModel.playCollection(collection.tracks)
        onOpenPlayer()
    }
}
