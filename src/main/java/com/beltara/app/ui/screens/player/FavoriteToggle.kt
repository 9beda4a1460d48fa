/*
 * Flips a track's favorite state in the library, then mirrors the result into the player.
 */
package com.beltara.app.ui.screens.player

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

internal suspend fun toggleFavoriteAndSync(container: AppContainer, track: TrackDto) {
    val r = container.libraryRepo.toggleFavorite(track)
    // A failed toggle leaves the player's favorite flag unchanged.
    if (r.isSuccess) {
        container.playerConnection.updateFavorite(track.id, r.getOrThrow())
    }
}
