/*
 * Callback bound to one track that toggles its favorite state through the view model.
 */
package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.TrackDto

internal class ToggleFavoriteAction(
    private val viewModel: UserProfileViewModel,
    private val track: TrackDto,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.toggleFavorite(track)
    }
}
