/*
 * Passes a like on the given track to the view model.
 */
package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TrackDto

internal fun LikeAction(viewModel: CommunityViewModel, track: TrackDto) {
    viewModel.like(track)
}
