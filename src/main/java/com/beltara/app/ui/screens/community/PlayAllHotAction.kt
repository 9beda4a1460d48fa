/*
 * Plays the whole hot list starting at index, then opens the player; hotState must be
 * UiState.Success.
 */
package com.beltara.app.ui.screens.community

import com.beltara.app.util.UiState
import com.beltara.app.data.remote.TrackDto

internal fun PlayAllHotAction(viewModel: CommunityViewModel, hotState: UiState<List<TrackDto>>, index: Int, onOpenPlayer: () -> Unit) {
    viewModel.playAll((hotState as UiState.Success).data, index)
    onOpenPlayer()
}
