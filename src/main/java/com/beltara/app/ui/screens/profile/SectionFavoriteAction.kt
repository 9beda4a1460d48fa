/*
 * Binds one history entry to a no-argument click action that toggles favorite on that entry's
 * track.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.HistoryItemDto
import com.beltara.app.data.remote.TrackDto

internal class SectionFavoriteAction(
    private val onToggleFavorite: (TrackDto) -> Unit,
    private val item: HistoryItemDto
) : () -> Unit {
  override operator fun invoke() {
    onToggleFavorite(item.track)
  }
}
