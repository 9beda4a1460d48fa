/*
 * Click action that plays the whole history as a track list, starting from the stored index.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.TrackDto

internal class SectionPlayAction(
    private val onPlay: (List<TrackDto>, Int) -> Unit,
    private val ui: ProfileUiState,
    private val index: Int
) : () -> Unit {
  override operator fun invoke() {
    onPlay(ui.history.map { it.track }, index)
  }
}
