/*
 * Toggles a track's like through the library repository on the container scope, then publishes a
 * patched Success list into state. The list comes from the captured tracksState, which must be
 * Success or the cast throws.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.runtime.MutableState
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState
import kotlinx.coroutines.launch

internal class ToggleLikeAction(
    private val container: AppContainer,
    private val track: TrackDto,
    private val tracksState: UiState<List<TrackDto>>,
    private val state: MutableState<UiState<List<TrackDto>>>,
) : () -> Unit {
    override fun invoke() {
        container.scope.launch {
            // On success, patch the liked flag and like count of the toggled track in the shown list
            container.libraryRepo.toggleLike(track).onSuccess { liked ->
                val updated = (tracksState as UiState.Success<List<TrackDto>>).data.map {
                    // Based on the captured track, a likeCount of 10 becomes 11 if liked, else 9.
                    if (it.id == track.id) it.copy(isLiked = liked, likeCount = track.likeCount + if (liked) 1 else -1) else it
                }
                state.value = UiState.Success(updated)
            }
        }
    }
}
