/*
 * Builds the row content for one index of a lazy track list: it looks up the track, keeps memoized
 * play and favorite actions for it, and hands both to TrackCard.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.TrackCard
import com.beltara.app.util.UiState

internal class TrackItemContent(
    private val items: List<TrackDto>,
    private val viewModel: UserProfileViewModel,
    private val listState: UiState<List<TrackDto>>,
    private val onOpenPlayer: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Rebuilt when index, list state, view model or callback changes, so the action never
        // holds a stale index.
        val onPlay = remember(viewModel, listState, index, onOpenPlayer) {
            PlayAllAction(viewModel, listState, index, onOpenPlayer)
        }
        // Keyed on the track, so a row whose track changes toggles the new one.
        val onFavorite = remember(viewModel, track) {
            ToggleFavoriteAction(viewModel, track)
        }
        TrackCard(track, onPlay, onFavorite)
    }
}
