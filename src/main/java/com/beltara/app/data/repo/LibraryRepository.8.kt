package com.beltara.app.data.repo

import com.beltara.app.data.remote.FollowUserDto
import com.beltara.app.data.remote.InviteStatsDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.data.remote.UserProfileDto
import com.beltara.app.di.AppContainer

// Suspend calls that fetch invite statistics, a user's profile, and a user's
// tracks, favorites, followers and following from the remote API.
class LibraryRepository(private val container: AppContainer) {
    /**
     * container.api is read on every call, so each request uses whatever api the container holds
     * at that moment.
     */
    suspend fun inviteStats(): Result<InviteStatsDto> = apiCall { container.api.invites() }

    /**
     * Only the user field of the response is returned; the rest is dropped.
     */
    suspend fun userProfile(userId: Long): Result<UserProfileDto> = apiCall { container.api.userProfile(userId).user }

    /**
     * Only items of each list response is returned; any other fields in it are dropped.
     */
    suspend fun userTracks(userId: Long): Result<List<TrackDto>> = apiCall { container.api.userTracks(userId).items }

    suspend fun userFavorites(userId: Long): Result<List<TrackDto>> = apiCall { container.api.userFavorites(userId).items }

    suspend fun userFollowers(userId: Long): Result<List<FollowUserDto>> = apiCall { container.api.userFollowers(userId).items }

    suspend fun userFollowing(userId: Long): Result<List<FollowUserDto>> = apiCall { container.api.userFollowing(userId).items }
}
