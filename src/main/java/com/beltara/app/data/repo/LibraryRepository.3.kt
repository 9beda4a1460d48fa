package com.beltara.app.data.repo

import com.beltara.app.data.remote.PlaylistAddTrackRequest
import com.beltara.app.data.remote.PlaylistCreateRequest
import com.beltara.app.data.remote.PlaylistDetailDto
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.PlaylistRenameRequest
import com.beltara.app.di.AppContainer

// Playlist operations that call the remote API through the shared apiCall wrapper.
class LibraryRepository(internal val container: AppContainer) {

    /**
     * The name is sent exactly as given, with no trimming or checks.
     */
    suspend fun createPlaylist(name: String): Result<PlaylistDto> =
        apiCall { container.api.createPlaylist(PlaylistCreateRequest(name)) }

    /**
     * The trailing Unit throws away whatever the rename call returns, so callers only see success
     * or failure through the Result.
     */
    suspend fun renamePlaylist(id: Long, name: String): Result<Unit> =
        apiCall { container.api.renamePlaylist(id, PlaylistRenameRequest(name)); Unit }

    /**
     * The delete response is dropped the same way; only the outcome reaches the caller.
     */
    suspend fun deletePlaylist(id: Long): Result<Unit> =
        apiCall { container.api.deletePlaylist(id); Unit }

    suspend fun playlistDetail(id: Long): Result<PlaylistDetailDto> =
        apiCall { container.api.playlistDetail(id) }

    // Returns the playlist's track count after the change.
    suspend fun addToPlaylist(playlistId: Long, trackId: Long): Result<Int> =
        apiCall { container.api.addToPlaylist(playlistId, PlaylistAddTrackRequest(trackId)).trackCount }

    // Returns the playlist's track count after the change.
    suspend fun removeFromPlaylist(playlistId: Long, trackId: Long): Result<Int> =
        apiCall { container.api.removeFromPlaylist(playlistId, trackId).trackCount }
}
