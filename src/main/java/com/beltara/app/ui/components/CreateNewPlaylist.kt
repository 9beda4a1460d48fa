/*
 * Creates a playlist from the trimmed name through the library repository and, on success, puts it
 * at the front of the shown list; each outcome shows a short toast.
 */
package com.beltara.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.di.AppContainer

internal suspend fun createNewPlaylist(
    container: AppContainer,
    creating: MutableState<Boolean>,
    newName: MutableState<String>,
    contains: SnapshotStateMap<Long, Boolean>,
    context: Context,
    playlists: MutableState<List<PlaylistDto>>
) {
    // Set before the suspending call and cleared after the result is handled, so the caller can
    // block repeated submits.
    creating.value = true
    container.libraryRepo.createPlaylist(newName.value.trim()).onSuccess { p ->
        playlists.value = listOf(p) + playlists.value
        contains[p.id] = false
        newName.value = ""
        Toast.makeText(context, "已创建「${p.name}」", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(context, it.message ?: "创建失败", Toast.LENGTH_SHORT).show() }
    creating.value = false
}
