/*
 * Plays the whole loaded feed starting at index, then opens the player; feedState must be
 * UiState.Success.
 */
package com.beltara.app.ui.screens.community

import com.beltara.app.util.UiState
import com.beltara.app.data.remote.TrackDto

internal fun PlayAllAction(viewModel: CommunityViewModel, feedState: UiState<List<TrackDto>>, index: Int, onOpenPlayer: () -> Unit) {
    viewModel.playAll((feedState as UiState.Success).data, index)
    onOpenPlayer()
}
