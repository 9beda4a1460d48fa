/*
 * Click handler that toggles one track's done state through the view model.
 */
package com.beltara.app.ui.screens.collection

import com.beltara.app.data.remote.TrackDto

internal class ToggleDoneAction(
    private val viewModel: CollectionViewModel,
    private val track: TrackDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDone(track)
    }
}
