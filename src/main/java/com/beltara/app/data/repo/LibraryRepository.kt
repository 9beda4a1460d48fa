/*
 * Wraps the remote API in suspend functions that the app's screens call. Most return a Result that
 * apiCall builds from one call on container.api, often keeping only the response's items or user
 * field. Two methods also write container.settings, and only after the call succeeds: a sleep
 * check-in stores the record's date, and a profile update stores the nickname, avatar and bio. The
 * reporting methods for play history, collection progress and mind sessions run inside runCatching
 * and return Unit, so callers never see their failures. The repository keeps no state of its own
 * apart from the container it is given.
 */
package com.beltara.app.data.repo

import com.beltara.app.data.remote.CategoryDto
import com.beltara.app.data.remote.CheckinRequest
import com.beltara.app.data.remote.CheckinResponse
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.CommentRequest
import com.beltara.app.data.remote.CreateVoiceDesignRequest
import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.data.remote.FollowResponse
import com.beltara.app.data.remote.FollowUserDto
import com.beltara.app.data.remote.HistoryItemDto
import com.beltara.app.data.remote.HistoryRecordRequest
import com.beltara.app.data.remote.HotListResponse
import com.beltara.app.data.remote.HotSearchItemDto
import com.beltara.app.data.remote.InviteStatsDto
import com.beltara.app.data.remote.ListeningStatsDto
import com.beltara.app.data.remote.MindSessionRequest
import com.beltara.app.data.remote.MindStatsDto
import com.beltara.app.data.remote.MixerItemDto
import com.beltara.app.data.remote.MixerPresetCreatedDto
import com.beltara.app.data.remote.MixerPresetDto
import com.beltara.app.data.remote.MixerPresetRequest
import com.beltara.app.data.remote.MixerShareDto
import com.beltara.app.data.remote.MixerShareRequest
import com.beltara.app.data.remote.MixerSharedPresetDto
import com.beltara.app.data.remote.MixerSoundsResponse
import com.beltara.app.data.remote.PlaylistAddTrackRequest
import com.beltara.app.data.remote.PlaylistCreateRequest
import com.beltara.app.data.remote.PlaylistDetailDto
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.PlaylistRenameRequest
import com.beltara.app.data.remote.ProgressRequest
import com.beltara.app.data.remote.RadioResponse
import com.beltara.app.data.remote.RoutineDto
import com.beltara.app.data.remote.SleepGoalDto
import com.beltara.app.data.remote.SleepGoalRequest
import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.data.remote.TopicDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.data.remote.UpdateProfileRequest
import com.beltara.app.data.remote.UserProfileDto
import com.beltara.app.data.remote.UserPublicDto
import com.beltara.app.data.remote.UserVoiceDto
import com.beltara.app.di.AppContainer
import java.io.File

// Suspend calls that load categories, tracks, the user's creations, the feed, feed topics
// and the hot list from the API, each wrapped in apiCall.
class LibraryRepository(internal val container: AppContainer) {
    /**
     * Only the items list of the categories response is returned, and any other field of that
     * response is dropped.
     */
    suspend fun categories(): Result<List<CategoryDto>> =
        apiCall { container.api.categories().items }

    /**
     * Both filters default to null and are passed on unchanged, so a call with no arguments asks
     * the API with neither a category nor a search term.
     */
    suspend fun tracks(
        category: String? = null,
        search: String? = null,
    ): Result<List<TrackDto>> =
        apiCall { container.api.tracks(category = category, search = search).items }

    /**
     * Uses the same tracks endpoint as tracks(), but with mine = true and no category or search,
     * so the list holds the current user's own tracks.
     */
    suspend fun myCreations(): Result<List<TrackDto>> =
        apiCall { container.api.tracks(mine = true).items }

    /**
     * A blank or whitespace-only topic is sent as null, so it never reaches the API as a filter.
     * Tab defaults to "latest".
     */
    suspend fun feed(
        tab: String = "latest",
        topic: String? = null,
    ): Result<List<TrackDto>> =
        apiCall { container.api.feed(tab = tab, topic = topic?.takeIf { it.isNotBlank() }).items }

    suspend fun feedTopics(): Result<List<TopicDto>> =
        apiCall { container.api.feedTopics().items }

    /**
     * limit defaults to 20, and the whole HotListResponse is returned rather than just a list.
     */
    suspend fun hotList(limit: Int = 20): Result<HotListResponse> =
        apiCall { container.api.hotList(limit = limit) }

    /**
     * The return type is inferred from the API's recommend call and is returned whole; limit has
     * no default here.
     */
    suspend fun recommend(limit: Int) = apiCall { container.api.recommend(limit) }

    /**
     * onSuccess lets a caller update its own like count from the server's numbers. It runs only on
     * success, and before the result is returned.
     */
    suspend fun toggleLike(track: TrackDto, onSuccess: (Boolean, Int) -> Unit = { _, _ -> }): Result<Boolean> {
        val result = apiCall { container.api.toggleLike(track.id) }
        // For example, a reply of liked = true and likeCount = 5 calls onSuccess(true, 5), and the
        // method then returns Success(true). On failure onSuccess is not called, and the failure
        // passes through map unchanged.
        result.onSuccess { onSuccess(it.liked, it.likeCount) }
        return result.map { it.liked }
    }

    suspend fun comments(trackId: Long) = apiCall { container.api.comments(trackId).items }

    /**
     * The text is wrapped in a CommentRequest, and the API's reply is returned as it is.
     */
    suspend fun postComment(trackId: Long, content: String) =
        apiCall { container.api.postComment(trackId, CommentRequest(content)) }

    suspend fun favorites() = apiCall { container.api.favorites().items }

    /**
     * trackId is forwarded as given, null by default, and only the items list comes back.
     */
    suspend fun playlists(trackId: Long? = null) = apiCall { container.api.playlists(trackId).items }

    // Playlist operations that call the remote API through the shared apiCall wrapper.
    suspend fun createPlaylist(name: String): Result<PlaylistDto> =
        apiCall { container.api.createPlaylist(PlaylistCreateRequest(name)) }

    /**
     * The trailing Unit discards the API's return value, so the type stays Result<Unit> whatever
     * the endpoint answers.
     */
    suspend fun renamePlaylist(id: Long, name: String): Result<Unit> =
        apiCall { container.api.renamePlaylist(id, PlaylistRenameRequest(name)); Unit }

    /**
     * Uses the same trailing Unit as renamePlaylist to fix the result type.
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

    // Returns the new favorite state on success.
    suspend fun toggleFavorite(track: TrackDto): Result<Boolean> =
        if (track.isFavorite) apiCall { container.api.removeFavorite(track.id) }.map { false }
        else apiCall { container.api.addFavorite(track.id) }.map { true }

    /**
     * Unlike recordPlay, history reads go through apiCall, so callers do see failures.
     */
    suspend fun history(): Result<List<HistoryItemDto>> = apiCall { container.api.history().items }
    // Best effort: failures are ignored.
    suspend fun recordPlay(trackId: Long, positionSec: Int = 0) {
        // The runCatching value is dropped, so the function returns Unit either way. positionSec
        // defaults to 0 for a play recorded from the start.
        runCatching { container.api.recordHistory(HistoryRecordRequest(trackId, positionSec)) }
    }
    suspend fun clearHistory(): Result<Unit> = apiCall { container.api.clearHistory() }
    suspend fun listeningStats(): Result<ListeningStatsDto> = apiCall { container.api.listeningStats() }
    /**
     * The whole DiscoverResponse is returned, not unwrapped.
     */
    suspend fun discover(): Result<DiscoverResponse> = apiCall { container.api.discover() }

    // Suspend calls that fetch collections, hot searches and mixer data from the remote API,
    // and save a mixer preset; each call is wrapped by apiCall into a Result.
    suspend fun collections(): Result<List<CollectionDto>> = apiCall {
        container.api.collections().items
    }

    /**
     * key is sent unchanged, unlike the share code in sharedMixerPreset, which is trimmed and
     * uppercased first.
     */
    suspend fun collection(key: String): Result<CollectionDto> = apiCall {
        container.api.collection(key)
    }

    suspend fun hotSearch(): Result<List<HotSearchItemDto>> = apiCall {
        container.api.hotSearch().items
    }

    /**
     * The full MixerSoundsResponse is returned, while mixerPresets below keeps only its items
     * list.
     */
    suspend fun mixerSounds(): Result<MixerSoundsResponse> = apiCall {
        container.api.mixerSounds()
    }

    suspend fun mixerPresets(): Result<List<MixerPresetDto>> = apiCall {
        container.api.mixerPresets().items
    }

    /**
     * The name and the item list are packed into one MixerPresetRequest. shareMixerPreset packs
     * the same pair into a MixerShareRequest instead.
     */
    suspend fun saveMixerPreset(name: String, items: List<MixerItemDto>): Result<MixerPresetCreatedDto> = apiCall {
        container.api.saveMixerPreset(MixerPresetRequest(name, items))
    }

    // ---- 调音预设 ------------------------
    suspend fun deleteMixerPreset(id: Long): Result<Unit> =
        apiCall { container.api.deleteMixerPreset(id) }

    // ---- 分享调音（生成分享码 + 预览分享预设）-----------------------------------
    suspend fun shareMixerPreset(name: String, items: List<MixerItemDto>): Result<MixerShareDto> =
        apiCall { container.api.shareMixerPreset(MixerShareRequest(name, items)) }

    // 分享码去掉首尾空白并转为大写后再查询
    suspend fun sharedMixerPreset(code: String): Result<MixerSharedPresetDto> =
        apiCall { container.api.sharedMixerPreset(code.trim().uppercase()) }

    // ---- 睡眠：统计 / 作息目标 ------------------------------------------
    suspend fun sleepStats(): Result<SleepStatsDto> = apiCall { container.api.sleepStats() }
    suspend fun sleepGoal(): Result<SleepGoalDto> = apiCall { container.api.sleepGoal() }
    /**
     * bedtime is sent as a plain string inside SleepGoalRequest, with no format check here.
     * sleepGoal and setSleepGoal both return a SleepGoalDto.
     */
    suspend fun setSleepGoal(bedtime: String): Result<SleepGoalDto> =
        apiCall { container.api.setSleepGoal(SleepGoalRequest(bedtime)) }

    // ---- Sleep checkin ----
    suspend fun sleepCheckin(mood: String, note: String): Result<CheckinResponse> {
        // The result is held in r so the check-in date can be stored before it is returned.
        val r = apiCall { container.api.sleepCheckin(CheckinRequest(mood, note)) }
        // getOrThrow cannot throw here because isSuccess was checked first. The stored date comes
        // from the server's record, not the device clock, and a failed check-in leaves the stored
        // date as it was.
        if (r.isSuccess) container.settings.setLastCheckinDate(r.getOrThrow().record.date)
        // The caller gets the same Result back, whether it succeeded or failed.
        return r
    }

    // ---- collections ----
    // Failures are swallowed; progress reporting is best effort.
    suspend fun markCollectionProgress(key: String, trackId: Long, done: Boolean = true) {
        // done defaults to true, so a call without it marks the track as finished in that
        // collection. Any failure is dropped and the function returns Unit.
        runCatching { container.api.collectionProgress(key, ProgressRequest(trackId, done)) }
    }

    // ---- user voices ----
    suspend fun userVoices(): Result<List<UserVoiceDto>> = apiCall { container.api.voices().items }

    suspend fun uploadVoice(file: File, name: String): Result<UserVoiceDto> = apiCall {
        // Building and sending the upload is handed to uploadVoiceRequest, which receives the
        // file, this and the name. uploadTrack below does the same through uploadTrackRequest.
        uploadVoiceRequest(file, this, name)
    }

    /**
     * The trailing Unit fixes the result type, as in deletePlaylist.
     */
    suspend fun deleteVoice(id: Long): Result<Unit> = apiCall { container.api.deleteVoice(id); Unit }

    // ---- user tracks ----
    suspend fun uploadTrack(file: File, title: String, type: String = "voice", text: String = "", topic: String = ""): Result<TrackDto> =
        apiCall { uploadTrackRequest(file, this, title, type, text, topic) }

    /** Voice DESIGN: creates a user voice from a name and a timbre description. */
    suspend fun createVoiceDesign(name: String, design: String): Result<UserVoiceDto> =
        apiCall { container.api.createVoiceDesign(CreateVoiceDesignRequest(name, design)) }

    // Suspend calls that fetch invite statistics, a user's profile, and a user's
    // tracks, favorites, followers and following from the remote API.
    suspend fun inviteStats(): Result<InviteStatsDto> = apiCall { container.api.invites() }

    /**
     * Keeps only the user field of the profile response, as a UserProfileDto. myProfile below
     * returns a UserPublicDto instead.
     */
    suspend fun userProfile(userId: Long): Result<UserProfileDto> = apiCall { container.api.userProfile(userId).user }

    suspend fun userTracks(userId: Long): Result<List<TrackDto>> = apiCall { container.api.userTracks(userId).items }

    suspend fun userFavorites(userId: Long): Result<List<TrackDto>> = apiCall { container.api.userFavorites(userId).items }

    suspend fun userFollowers(userId: Long): Result<List<FollowUserDto>> = apiCall { container.api.userFollowers(userId).items }

    suspend fun userFollowing(userId: Long): Result<List<FollowUserDto>> = apiCall { container.api.userFollowing(userId).items }

    /**
     * The full FollowResponse is returned. Unlike toggleLike, there is no callback for the caller.
     */
    suspend fun toggleFollow(userId: Long): Result<FollowResponse> = apiCall { container.api.toggleFollow(userId) }

    suspend fun myProfile(): Result<UserPublicDto> = apiCall { container.api.myProfile().user }

    suspend fun updateProfile(nickname: String, bio: String): Result<UserPublicDto> {
        // The server's reply, not the nickname and bio passed in, is what is later saved. That
        // reply also supplies the avatar, which this method never sends.
        val result = apiCall { container.api.updateProfile(UpdateProfileRequest(nickname, bio)).user }
        // Keep the locally stored profile in sync with what the server returned.
        result.onSuccess { u ->
            container.settings.setProfile(u.nickname, u.avatar, u.bio)
        }
        // The Result is returned unchanged, and on failure the stored profile is left as it was.
        return result
    }

    suspend fun mindStats(): Result<MindStatsDto> = apiCall { container.api.mindStats() }

    // Failures are swallowed; recording a session is best effort.
    suspend fun recordMindSession(type: String, topic: String, durationSec: Int) {
        // Like recordPlay, this returns Unit and drops any failure. type, topic and durationSec
        // are sent exactly as given.
        runCatching { container.api.mindSession(MindSessionRequest(type, topic, durationSec)) }
    }

    /**
     * scene is passed as given, and the whole RadioResponse is returned.
     */
    suspend fun radio(scene: String): Result<RadioResponse> = apiCall { container.api.radio(scene) }

    /**
     * Unwraps the response's routines field rather than an items field.
     */
    suspend fun routines(): Result<List<RoutineDto>> = apiCall { container.api.routines().routines }
}
