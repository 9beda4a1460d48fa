/*
 * Declares the app's HTTP API under api/v1 as a Retrofit interface, so Retrofit builds the
 * implementation and each suspend method sends one request and returns the decoded body. Paths
 * have no leading slash, so they resolve against the base URL set wherever Retrofit is built.
 * Kotlin default arguments fill in paging, limit and tab values on the caller's side. Nullable
 * query and part arguments are left out of the request when null. A non-2xx reply makes a
 * body-returning suspend call throw instead of returning a value.
 */
package com.beltara.app.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** /api/v1 endpoints. */
interface ApiService {

    // ---- auth ----
    @POST("api/v1/auth/guest")
    suspend fun guestLogin(@Body body: GuestLoginRequest): AuthResponse

    /**
     * Returns the same AuthResponse type as guestLogin, so one result handler can serve both login
     * paths.
     */
    @POST("api/v1/auth/wechat")
    suspend fun wechatLogin(@Body body: WechatLoginRequest): AuthResponse

    // ---- discover / feed ----
    @GET("api/v1/discover")
    suspend fun discover(): DiscoverResponse

    /**
     * When the caller omits limit, Kotlin supplies 10, so a limit is always sent.
     */
    @GET("api/v1/feed/recommend")
    suspend fun recommend(@Query("limit") limit: Int = 10): RecommendResponse

    /**
     * tab, page and pageSize always go into the query string, and topic is dropped when null. With
     * every default the request ends in ?tab=latest&page=1&pageSize=20, which is the unfiltered
     * latest feed.
     */
    @GET("api/v1/feed")
    suspend fun feed(
        @Query("tab") tab: String = "latest",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("topic") topic: String? = null,
    ): TrackListResponse

    @GET("api/v1/feed/topics")
    suspend fun feedTopics(): TopicListResponse

    @GET("api/v1/feed/hot-list")
    suspend fun hotList(@Query("limit") limit: Int = 20): HotListResponse

    // ---- search ----
    @GET("api/v1/search/hot")
    suspend fun hotSearch(): HotSearchResponse

    // ---- radio ----
    @GET("api/v1/radio")
    suspend fun radioScenes(): RadioScenesResponse

    /**
     * Retrofit URL-encodes the scene value, so a slash in it becomes part of the segment instead
     * of adding a path level.
     */
    @GET("api/v1/radio/{scene}")
    suspend fun radio(@Path("scene") scene: String): RadioResponse

    // ---- categories ----
    @GET("api/v1/categories")
    suspend fun categories(): CategoryListResponse

    // ---- collections ----
    @GET("api/v1/collections")
    suspend fun collections(): CollectionListResponse

    /**
     * Unlike the list call, a single collection comes back as a bare CollectionDto with no
     * wrapper.
     */
    @GET("api/v1/collections/{key}")
    suspend fun collection(@Path("key") key: String): CollectionDto

    /**
     * Uses the same key as collection(key), takes the progress in the request body and replies
     * with its own ProgressResponse type.
     */
    @POST("api/v1/collections/{key}/progress")
    suspend fun collectionProgress(
        @Path("key") key: String,
        @Body body: ProgressRequest,
    ): ProgressResponse

    // ---- sleep ----
    @GET("api/v1/routines")
    suspend fun routines(): RoutinesResponse

    @POST("api/v1/sleep/checkin")
    suspend fun sleepCheckin(@Body body: CheckinRequest): CheckinResponse

    @GET("api/v1/sleep/stats")
    suspend fun sleepStats(): SleepStatsDto

    @GET("api/v1/sleep/goal")
    suspend fun sleepGoal(): SleepGoalDto

    /**
     * Uses the same path as sleepGoal but with PUT, and replies with the goal DTO, so the stored
     * value can be read from the reply without another GET.
     */
    @PUT("api/v1/sleep/goal")
    suspend fun setSleepGoal(@Body body: SleepGoalRequest): SleepGoalDto

    // ---- mindspace ----
    @POST("api/v1/mind/sessions")
    suspend fun mindSession(@Body body: MindSessionRequest): MindSessionResponse

    @GET("api/v1/mind/stats")
    suspend fun mindStats(): MindStatsDto

    // ---- mixer ----
    @GET("api/v1/mixer/sounds")
    suspend fun mixerSounds(): MixerSoundsResponse

    @GET("api/v1/mixer/presets")
    suspend fun mixerPresets(): MixerPresetListResponse

    @POST("api/v1/mixer/presets")
    suspend fun saveMixerPreset(@Body body: MixerPresetRequest): MixerPresetCreatedDto

    /**
     * Preset ids are Long here, while AI job ids and share codes are Strings.
     */
    @DELETE("api/v1/mixer/presets/{id}")
    suspend fun deleteMixerPreset(@Path("id") id: Long): OkResponse

    @POST("api/v1/mixer/share")
    suspend fun shareMixerPreset(@Body body: MixerShareRequest): MixerShareDto

    /**
     * Takes a String share code instead of the numeric preset id that deleteMixerPreset uses.
     */
    @GET("api/v1/mixer/share/{code}")
    suspend fun sharedMixerPreset(@Path("code") code: String): MixerSharedPresetDto

    // ---- ai ----
    @POST("api/v1/ai/generate")
    suspend fun generate(@Body body: GenerateRequest): AiJobResponse

    /**
     * Reads a job by its String id and returns the same wrapper as generate, so one job can be
     * followed by calling this again.
     */
    @GET("api/v1/ai/jobs/{id}")
    suspend fun getJob(@Path("id") id: String): AiJobResponse

    @GET("api/v1/voices")
    suspend fun voices(): VoiceListResponse

    /** Upload a recorded voice sample to clone a voice. */
    @Multipart
    @POST("api/v1/voices")
    suspend fun uploadVoice(
        @Part audio: MultipartBody.Part,
        @Part("name") name: RequestBody,
    ): UserVoiceDto

    /** Create a voice from a design request (no sample). */
    @POST("api/v1/voices")
    suspend fun createVoiceDesign(@Body body: CreateVoiceDesignRequest): UserVoiceDto

    /**
     * Both create calls above post to api/v1/voices and differ only in body encoding, multipart or
     * JSON, while deletion takes a numeric id in the path.
     */
    @DELETE("api/v1/voices/{id}")
    suspend fun deleteVoice(@Path("id") id: Long): OkResponse

    // ---- tracks ----
    @GET("api/v1/tracks")
    suspend fun tracks(
        @Query("category") category: String? = null,
        @Query("search") search: String? = null,
        @Query("source") source: String? = null,
        @Query("mine") mine: Boolean? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50,
    ): TrackListResponse

    // ---- history ----
    @GET("api/v1/history")
    suspend fun history(@Query("limit") limit: Int = 50): HistoryListResponse

    /**
     * Uses the same path as history(), with POST adding one entry taken from the request body.
     */
    @POST("api/v1/history")
    suspend fun recordHistory(@Body body: HistoryRecordRequest): OkResponse

    /**
     * Takes no arguments and targets the whole history collection instead of one entry.
     */
    @DELETE("api/v1/history")
    suspend fun clearHistory(): OkResponse

    // ---- favorites ----
    @GET("api/v1/favorites")
    suspend fun favorites(): FavoriteListResponse

    /**
     * Adding and removing a favorite differ only in the verb on the same path, and no body is sent
     * with either.
     */
    @POST("api/v1/favorites/{trackId}")
    suspend fun addFavorite(@Path("trackId") trackId: Long): OkResponse

    @DELETE("api/v1/favorites/{trackId}")
    suspend fun removeFavorite(@Path("trackId") trackId: Long): OkResponse

    /** Publish a track: audio file plus title, type, description, text and optional topic. */
    @Multipart
    @POST("api/v1/tracks")
    suspend fun uploadTrack(
        @Part audio: MultipartBody.Part,
        @Part("title") title: RequestBody,
        @Part("type") type: RequestBody,
        @Part("description") description: RequestBody,
        @Part("text") text: RequestBody,
        @Part("topic") topic: RequestBody? = null,
    ): TrackDto

    // ---- playlists ----
    @GET("api/v1/playlists")
    suspend fun playlists(@Query("trackId") trackId: Long? = null): PlaylistListResponse

    /**
     * Fetches one playlist by numeric id and returns PlaylistDetailDto, not the PlaylistDto that
     * createPlaylist returns.
     */
    @GET("api/v1/playlists/{id}")
    suspend fun playlistDetail(@Path("id") id: Long): PlaylistDetailDto

    @POST("api/v1/playlists")
    suspend fun createPlaylist(@Body body: PlaylistCreateRequest): PlaylistDto

    /**
     * The reply is only OkResponse, so a caller that needs the new name must keep it itself or
     * reload.
     */
    @PATCH("api/v1/playlists/{id}")
    suspend fun renamePlaylist(
        @Path("id") id: Long,
        @Body body: PlaylistRenameRequest,
    ): OkResponse

    @DELETE("api/v1/playlists/{id}")
    suspend fun deletePlaylist(@Path("id") id: Long): OkResponse

    /**
     * Adding and removing a track both return PlaylistCountResponse, so a displayed count can be
     * updated without reloading the playlist.
     */
    @POST("api/v1/playlists/{id}/tracks")
    suspend fun addToPlaylist(
        @Path("id") id: Long,
        @Body body: PlaylistAddTrackRequest,
    ): PlaylistCountResponse

    /**
     * The playlist id and the track id both go in the path, and this DELETE sends no body.
     */
    @DELETE("api/v1/playlists/{id}/tracks/{trackId}")
    suspend fun removeFromPlaylist(
        @Path("id") id: Long,
        @Path("trackId") trackId: Long,
    ): PlaylistCountResponse

    // ---- social: wall ----
    @GET("api/v1/wall")
    suspend fun wall(
        @Query("tab") tab: String = "latest",
        @Query("limit") limit: Int = 50,
    ): WallResponse

    /**
     * Returns the created WallMessageDto, so the new message can be shown without fetching wall()
     * again.
     */
    @POST("api/v1/wall")
    suspend fun postWall(@Body body: WallPostRequest): WallMessageDto

    @POST("api/v1/wall/{id}/like")
    suspend fun likeWall(@Path("id") id: Long): WallLikeResponse

    // ---- social: comments ----
    @GET("api/v1/tracks/{id}/comments")
    suspend fun comments(@Path("id") id: Long): CommentListResponse

    // ---- listening stats ----
    @GET("api/v1/history/stats")
    suspend fun listeningStats(): ListeningStatsDto

    /**
     * Shares its path with comments(id): GET lists the comments and POST adds one from the body,
     * returning the created CommentDto.
     */
    @POST("api/v1/tracks/{id}/comments")
    suspend fun postComment(
        @Path("id") id: Long,
        @Body body: CommentRequest,
    ): CommentDto

    // ---- social: likes / follows ----
    @POST("api/v1/tracks/{id}/like")
    suspend fun toggleLike(@Path("id") id: Long): LikeResponse

    /**
     * Only the target user id is sent and there is no body, so the request carries no desired
     * follow state.
     */
    @POST("api/v1/users/{id}/follow")
    suspend fun toggleFollow(@Path("id") id: Long): FollowResponse

    // ---- users ----
    @GET("api/v1/users/me")
    suspend fun myProfile(): UserPublicResponse

    /**
     * Uses the same path and response type as myProfile, so one type covers both reading and
     * updating the caller's own profile.
     */
    @PATCH("api/v1/users/me")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): UserPublicResponse

    @GET("api/v1/users/{id}")
    suspend fun userProfile(@Path("id") id: Long): UserProfileResponse

    /**
     * Paging starts at page 1 with 20 items by default, while tracks() defaults to 50 per page.
     */
    @GET("api/v1/users/{id}/tracks")
    suspend fun userTracks(
        @Path("id") id: Long,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): TrackListResponse

    @GET("api/v1/users/{id}/favorites")
    suspend fun userFavorites(
        @Path("id") id: Long,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): TrackListResponse

    /**
     * Following and followers both return FollowListResponse and take no paging parameters.
     */
    @GET("api/v1/users/{id}/following")
    suspend fun userFollowing(@Path("id") id: Long): FollowListResponse

    @GET("api/v1/users/{id}/followers")
    suspend fun userFollowers(@Path("id") id: Long): FollowListResponse

    // ---- invites ----
    @GET("api/v1/invites")
    suspend fun invites(): InviteStatsDto

    // ---- feedback ----
    @POST("api/v1/feedback")
    suspend fun submitFeedback(@Body body: FeedbackSubmitRequest): FeedbackDto

    /**
     * submitFeedback returns one FeedbackDto, while this call returns the list wrapper of the
     * caller's own feedback.
     */
    @GET("api/v1/feedback/mine")
    suspend fun myFeedback(): FeedbackListResponse

    // ---- app version ----
    @GET("api/v1/version")
    suspend fun latestVersion(): VersionInfoDto
}
