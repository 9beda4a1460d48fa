/*
 * Wraps one playlist toggle as a callback with no arguments: each invoke launches
 * toggleTrackInPlaylist in the given scope with the captured arguments and returns without
 * waiting.
 */
package com.beltara.app.ui.components

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrackToggleAction(
    private val scope: CoroutineScope,
    private val isIn: Boolean,
    private val container: AppContainer,
    private val playlist: PlaylistDto,
    private val track: TrackDto,
    private val contains: SnapshotStateMap<Long, Boolean>,
    private val context: Context
) : () -> Unit {
    /**
     * isIn is fixed at construction, so repeated invokes repeat the same add or remove instead of
     * alternating.
     */
    override fun invoke() {
        scope.launch { toggleTrackInPlaylist(isIn, container, playlist, track, contains, context) }
    }
}
