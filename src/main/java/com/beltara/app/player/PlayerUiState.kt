/*
 * Immutable snapshot of player state: current track, play flag, position, duration and queue
 * location.
 */
package com.beltara.app.player

import com.beltara.app.data.remote.TrackDto

data class PlayerUiState(
    val currentTrack: TrackDto? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val queueSize: Int = 0,
    val queueIndex: Int = 0,
)
