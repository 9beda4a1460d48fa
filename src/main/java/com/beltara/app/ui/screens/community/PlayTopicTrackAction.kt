package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState

/**
 * Plays the loaded topic list as a queue starting at index; tracksState must be UiState.Success.
 */
internal class PlayTopicTrackAction(
    private val container: AppContainer,
    private val tracksState: UiState<List<TrackDto>>,
    private val index: Int,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        container.playerConnection.playQueue((tracksState as UiState.Success<List<TrackDto>>).data, index)
        onOpenPlayer()
    }
}
