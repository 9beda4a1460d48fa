package com.beltara.app.data.repo

import com.beltara.app.data.remote.CommentRequest
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

class LibraryRepository(private val container: AppContainer) {

    suspend fun recommend(limit: Int) = apiCall { container.api.recommend(limit) }

    /**
     * onSuccess runs only when the call succeeds, with the server's liked flag and like count; on
     * failure it is skipped and the failed Result is returned unchanged.
     */
    suspend fun toggleLike(track: TrackDto, onSuccess: (Boolean, Int) -> Unit = { _, _ -> }): Result<Boolean> {
        val result = apiCall { container.api.toggleLike(track.id) }
        result.onSuccess { onSuccess(it.liked, it.likeCount) }
        return result.map { it.liked }
    }

    suspend fun comments(trackId: Long) = apiCall { container.api.comments(trackId).items }

    suspend fun postComment(trackId: Long, content: String) =
        apiCall { container.api.postComment(trackId, CommentRequest(content)) }

    suspend fun favorites() = apiCall { container.api.favorites().items }

    /**
     * A null trackId is passed through to the api unchanged.
     */
    suspend fun playlists(trackId: Long? = null) = apiCall { container.api.playlists(trackId).items }

}
