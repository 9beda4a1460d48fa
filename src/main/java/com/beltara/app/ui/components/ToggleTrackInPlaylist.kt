/*
 * Adds a track to a playlist or removes it, depending on its current membership, and records the
 * new membership in the shared map keyed by playlist id.
 */
package com.beltara.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

internal suspend fun toggleTrackInPlaylist(
    isIn: Boolean,
    container: AppContainer,
    playlist: PlaylistDto,
    track: TrackDto,
    contains: SnapshotStateMap<Long, Boolean>,
    context: Context
) {
    // isIn is the state before the toggle: false means add, and true means remove.
    if (!isIn) {
        container.libraryRepo.addToPlaylist(playlist.id, track.id).onSuccess {
            contains[playlist.id] = true
            Toast.makeText(context, "已加入「${playlist.name}」", Toast.LENGTH_SHORT).show()
        }.onFailure {
            // On failure the map keeps its old value, so the UI still shows the previous
            // membership.
            Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
    } else {
        container.libraryRepo.removeFromPlaylist(playlist.id, track.id).onSuccess {
            contains[playlist.id] = false
            Toast.makeText(context, "已从「${playlist.name}」移除", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
    }
}
