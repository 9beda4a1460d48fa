/*
 * Callable action that plays the loaded track list from a given index, then opens the player.
 */
package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.util.UiState

/** 从指定位置开始播放整个列表，然后打开播放器。 */
internal class PlayAllAction(
    private val viewModel: UserProfileViewModel,
    private val listState: UiState<List<TrackDto>>,
    private val index: Int,
    private val onOpenPlayer: () -> Unit,
) : Function0<Unit> {
    override operator fun invoke() {
        // Requires listState to be UiState.Success, else the cast throws before playback or
        // navigation.
        viewModel.playAll((listState as UiState.Success<List<TrackDto>>).data, index)
        onOpenPlayer()
    }
}
