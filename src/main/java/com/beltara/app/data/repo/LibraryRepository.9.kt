package com.beltara.app.data.repo

import com.beltara.app.data.remote.FollowResponse
import com.beltara.app.data.remote.MindSessionRequest
import com.beltara.app.data.remote.MindStatsDto
import com.beltara.app.data.remote.RadioResponse
import com.beltara.app.data.remote.RoutineDto
import com.beltara.app.data.remote.UpdateProfileRequest
import com.beltara.app.data.remote.UserPublicDto
import com.beltara.app.di.AppContainer

class LibraryRepository(private val container: AppContainer) {

    /**
     * Each call reads container.api when it runs rather than keeping a reference to the client.
     */
    suspend fun toggleFollow(userId: Long): Result<FollowResponse> = apiCall { container.api.toggleFollow(userId) }

    suspend fun myProfile(): Result<UserPublicDto> = apiCall { container.api.myProfile().user }

    suspend fun updateProfile(nickname: String, bio: String): Result<UserPublicDto> {
        val result = apiCall { container.api.updateProfile(UpdateProfileRequest(nickname, bio)).user }
        // Keep the locally stored profile in sync with what the server returned.
        result.onSuccess { u ->
            container.settings.setProfile(u.nickname, u.avatar, u.bio)
        }
        // On failure the stored profile is left unchanged, and the same Result is returned either
        // way.
        return result
    }

    suspend fun mindStats(): Result<MindStatsDto> = apiCall { container.api.mindStats() }

    // Failures are swallowed; recording a session is best effort.
    suspend fun recordMindSession(type: String, topic: String, durationSec: Int) {
        // The function returns Unit, so callers cannot tell whether the session was recorded.
        runCatching { container.api.mindSession(MindSessionRequest(type, topic, durationSec)) }
    }

    suspend fun radio(scene: String): Result<RadioResponse> = apiCall { container.api.radio(scene) }

    suspend fun routines(): Result<List<RoutineDto>> = apiCall { container.api.routines().routines }
}
