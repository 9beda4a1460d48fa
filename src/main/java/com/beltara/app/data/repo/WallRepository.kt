/*
 * Wraps the wall endpoints on container.api in apiCall so each operation yields a Result, and
 * toggleLike also passes the server's liked flag and count to a callback.
 */
package com.beltara.app.data.repo

import com.beltara.app.data.remote.WallMessageDto
import com.beltara.app.data.remote.WallPostRequest
import com.beltara.app.data.remote.WallResponse
import com.beltara.app.di.AppContainer

class WallRepository(
    private val container: AppContainer
) {
    suspend fun list(tab: String = "latest", limit: Int = 50): Result<WallResponse> = apiCall {
        container.api.wall(tab = tab, limit = limit)
    }

    suspend fun post(content: String): Result<WallMessageDto> = apiCall {
        container.api.postWall(WallPostRequest(content.trim()))
    }

    suspend fun toggleLike(
        id: Long,
        onSuccess: (Boolean, Int) -> Unit = { _, _ -> }
    ): Result<Boolean> {
        val result = apiCall { container.api.likeWall(id) }
        // The callback runs only on success; on failure it is skipped and map passes the failure
        // through unchanged.
        result.onSuccess { response -> onSuccess(response.liked, response.likeCount) }
        return result.map { it.liked }
    }
}
