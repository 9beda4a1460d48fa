/*
 * Wraps a Media3 MediaController connected to PlaybackService and exposes StateFlows for player UI
 * state, the sleep countdown, continuous play and repeat mode. The controller is built
 * asynchronously in init: playQueue waits on controllerReady, while most other calls do nothing
 * until the controller exists. A shared Player.Listener keeps the state current on every
 * transition, records plays, applies pause-after-current, and on STATE_ENDED with continuous play
 * on appends up to 20 unplayed tracks. Continuous play and repeat mode are saved through
 * container.settings and reloaded by collectors started in init, and a 500 ms loop refreshes the
 * position while playing.
 */
package com.beltara.app.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerConnection(context: Context, private val container: AppContainer) {
    private val appContext = context.applicationContext
    /**
     * Main dispatcher keeps every controller call on the main thread; SupervisorJob lets the
     * polling loop, sleep timer and queue extension fail independently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var controller: MediaController? = null
    /**
     * Completed once, in the controller future's listener, so a playQueue call made before the
     * connection is applied after it.
     */
    private val controllerReady = CompletableDeferred<Unit>()
    /**
     * Mirrors the tracks handed to the controller: playQueue replaces it, extendQueueWithSimilar
     * appends to it and getCurrentQueue returns it.
     */
    private var queue: List<TrackDto> = emptyList()
    /**
     * Keyed by id.toString(), the same string used as mediaId, so a transition's mediaId resolves
     * back to its TrackDto.
     */
    private val trackById = mutableMapOf<String, TrackDto>()

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    // 播完当前音频后暂停（全局，不依赖播放列表）
    private var pauseAfterCurrent = false

    /**
     * 倒计时还剩多少真实毫秒（时钟锚定）。
     *   -1：没有倒计时
     */
    private val _sleepRemainingMs = MutableStateFlow(-1L)
    val sleepRemainingMs: StateFlow<Long> = _sleepRemainingMs.asStateFlow()

    // 倒计时协程
    private var sleepJob: Job? = null

    // 已连播过的曲目 id（避免连播挑到已播过的）
    private val playedIds = mutableSetOf<String>()
    /**
     * Stops repeated STATE_ENDED callbacks from launching several extensions; cleared on the next
     * transition and by playQueue.
     */
    private var extendingQueue = false
    private val _continuous = MutableStateFlow(false)
    // true = 播完本批后自动追加未播过的歌曲续播（每次最多 20 首）；false = 播完停
    val continuous: StateFlow<Boolean> = _continuous.asStateFlow()

    // ================ 播放模式（顺序/列表循环/单曲循环）=======
    // 0 = REPEAT_MODE_OFF（顺序，播到最后一首停）
    // 1 = REPEAT_MODE_ALL（列表循环，播完回到第一首）
    // 2 = REPEAT_MODE_ONE（单曲循环）
    private val _repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val repeatMode: StateFlow<Int> = _repeatMode.asStateFlow()

    fun setContinuous(on: Boolean) {
        _continuous.value = on
        // Persisted in the container scope; the continuousPlay collector in init then writes the
        // stored value back into _continuous.
        container.scope.launch { container.settings.setContinuousPlay(on) }
    }

    fun setRepeatMode(mode: Int) {
        _repeatMode.value = mode
        // If not yet connected, the init listener applies _repeatMode once the controller arrives.
        controller?.repeatMode = mode
        container.scope.launch { container.settings.setRepeatMode(mode) }
    }

    /** 顺序 → 单曲循环 → 列表循环 → 顺序 切换 */
    fun cycleRepeatMode(): Int {
        // Example: OFF gives ONE, ONE gives ALL, and ALL or any unknown value gives OFF.
        val next = when (_repeatMode.value) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
        setRepeatMode(next)
        return next
    }

    // ======================== 睡眠定时器 ========================

    /**
     * 设置倒计时（指定分钟后自动暂停）。
     */
    fun setSleepTimer(minutes: Int) {
        stopSleepTimerInternal()
        // The end time is anchored to the wall clock and remaining is recomputed each pass, so
        // delay drift does not accumulate; 30 minutes gives 1,800,000 ms.
        val endAt = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = scope.launch {
            while (true) {
                val remaining = endAt - System.currentTimeMillis()
                if (remaining <= 0) {
                    controller?.pause()
                    // Volume is restored after pausing so the next play is not silent.
                    controller?.volume = 1f
                    _sleepRemainingMs.value = -1
                    break
                }
                _sleepRemainingMs.value = remaining
                // Linear fade over the last 20 s: at 5,000 ms remaining the volume is 0.25.
                controller?.volume = if (remaining < 20_000) (remaining.toFloat() / 20_000f).coerceIn(0f, 1f) else 1f
                // Ticks every 100 ms during the fade so the volume steps stay small.
                val step = if (remaining < 20_000) 100L else 1000L
                delay(step)
            }
        }
    }

    /** 播完当前这首自动暂停（不改变列表，只对当前一首生效） */
    fun sleepAfterCurrentTrack() {
        // This clears pauseAfterCurrent, so the flag must be set after it.
        stopSleepTimerInternal()
        pauseAfterCurrent = true
        // 倒计时已取消，清空显示
        _sleepRemainingMs.value = -1
    }

    /** 取消所有定时/停止模式 */
    fun cancelSleepTimer() {
        stopSleepTimerInternal()
        // 取消时清空显示
        _sleepRemainingMs.value = -1
    }

    /**
     * Shared by all sleep modes; it does not reset _sleepRemainingMs, so each caller does that
     * itself.
     */
    private fun stopSleepTimerInternal() {
        sleepJob?.cancel()
        sleepJob = null
        pauseAfterCurrent = false
        // 恢复音量
        runCatching { controller?.volume = 1f }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.value = _state.value.copy(isPlaying = isPlaying)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Null when the mediaId is not in trackById.
            val track = mediaItem?.mediaId?.let { trackById[it] }
            // 已选『播完当前自动停』→ 自动进下一首或重复播放时暂停
            if (pauseAfterCurrent &&
                (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                 reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)
            ) {
                // Only automatic advances and repeats pause; transitions with any other reason
                // pass through.
                controller?.pause()
                stopSleepTimerInternal()
                _sleepRemainingMs.value = -1
            }

            // 记录已播过的 id（连播挑歌用）
            mediaItem?.mediaId?.let { playedIds.add(it) }
            // Extension ends by seeking to the next item, and that transition re-enables the guard
            // here.
            extendingQueue = false
            _state.value = _state.value.copy(
                currentTrack = track,
                positionMs = 0,
                durationMs = controller?.duration?.coerceAtLeast(0) ?: 0,
                queueSize = controller?.mediaItemCount ?: 0,
                queueIndex = controller?.currentMediaItemIndex ?: 0,
            )
            if (track != null) {
                // Runs in the container scope, outside this class's scope.
                container.scope.launch { container.libraryRepo.recordPlay(track.id) }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val c = controller ?: return
            _state.value = _state.value.copy(
                durationMs = c.duration.takeIf { it > 0 } ?: _state.value.durationMs,
            )
            // 播完整批且连播开启 → 追加相似歌曲续播
            if (playbackState == Player.STATE_ENDED && _continuous.value && !pauseAfterCurrent && !extendingQueue) {
                extendingQueue = true
                scope.launch { extendQueueWithSimilar() }
            }
            // 播完整批即已停下：『播完当前自动停』到此生效，不再留给下一批
            if (playbackState == Player.STATE_ENDED) pauseAfterCurrent = false
        }
    }

    init {
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = MediaController.Builder(appContext, token).buildAsync()
        future.addListener({
            controller = future.get()
            controller?.addListener(playerListener)
            // 启动时同步一次播放模式
            controller?.repeatMode = _repeatMode.value
            controllerReady.complete(Unit)
        }, ContextCompat.getMainExecutor(appContext))

        // 加载持久化的连播开关
        container.scope.launch {
            container.settings.continuousPlay.collect { on ->
                _continuous.value = on
            }
        }
        // 加载播放模式设置
        container.scope.launch {
            container.settings.repeatMode.collect { mode ->
                _repeatMode.value = mode
                // The collector runs in the container scope, so the controller change is posted to
                // this class's main-thread scope; errors are swallowed.
                scope.launch { runCatching { controller?.repeatMode = mode } }
            }
        }

        // Position is only polled while playing; when paused, seekTo updates it directly.
        scope.launch {
            while (true) {
                delay(500)
                controller?.let { c ->
                    if (!c.isPlaying) return@let
                    _state.value = _state.value.copy(
                        positionMs = c.currentPosition,
                        durationMs = c.duration.coerceAtLeast(0),
                    )
                }
            }
        }
    }

    /**
     * 把未播放过的同类别歌曲追加进当前队列（刚播完这首立即播下一首），
     * 播完这 20 首后触发下一轮追加，如此循环直到全部播完。
     * 本地库同类别只剩已播的 → 切到内置库补充（每轮 20 首）。
     */
    private suspend fun extendQueueWithSimilar() {
        val ctrl = controller ?: return
        val current = _state.value.currentTrack ?: return
        if (ctrl.mediaItemCount == 0) return

        // Ids already in the controller's queue, so they are never added twice.
        val inQueueIds = (0 until ctrl.mediaItemCount)
            .mapTo(mutableSetOf()) { ctrl.getMediaItemAt(it).mediaId }

        // 先从本地库挑同类别，按需升级到内置库
        val localAll = container.libraryRepo.tracks(category = current.categoryKey)
            .getOrNull().orEmpty()
        // Uses the local library of the current category while at least one of its tracks is
        // neither queued nor played; otherwise it uses the builtin catalog, and a failed request
        // yields an empty pool.
        val pool = if (localAll.any { it.id.toString() !in inQueueIds && it.id.toString() !in playedIds }) {
            localAll
        } else {
            // 本地已播完 → 用内置库
            runCatching { container.api.tracks(source = "builtin").items }.getOrDefault(emptyList())
        }
        // Example: with 35 eligible tracks, 20 random ones are taken; with none, it returns and
        // playback stays ended.
        val candidates = pool
            .filter { it.id.toString() !in inQueueIds && it.id.toString() !in playedIds }
            .shuffled()
            .take(20)
        if (candidates.isEmpty()) return

        // putIfAbsent keeps existing entries, for example ones already updated by updateFavorite.
        candidates.forEach { trackById.putIfAbsent(it.id.toString(), it) }
        queue = queue + candidates
        val mediaItems = candidates.map { buildMediaItem(it) }
        ctrl.addMediaItems(mediaItems)
        // 刚播完这批，seek 到新追加的第一首立即续播
        ctrl.seekToNextMediaItem()
        ctrl.play()
    }

    fun getCurrentQueue(): List<TrackDto> = queue

    /**
     * Uses the id string as the mediaId, the same key used by trackById and playedIds.
     */
    private fun buildMediaItem(t: TrackDto): MediaItem {
        // 已离线 → 播本地文件，否则走远端流地址
        val local = container.offlineManager.localUriFor(t.id)
        return MediaItem.Builder()
            .setMediaId(t.id.toString())
            .setUri(local ?: Uri.parse(container.absoluteUrl(t.audioUrl)))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(t.title)
                    .setArtist(t.categoryName.orEmpty())
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build()
            )
            .build()
    }

    /** 替换播放队列并开始播放（startIndex=起始位置） */
    fun playQueue(tracks: List<TrackDto>, startIndex: Int = 0) {
        // An empty list leaves the current queue and playback untouched.
        if (tracks.isEmpty()) return
        runCatching { container.mixerEngine.stopAll() }
        queue = tracks
        trackById.clear()
        trackById.putAll(tracks.associateBy { it.id.toString() })
        extendingQueue = false
        // Only the start track is marked here; the others are added as transitions reach them.
        tracks.getOrNull(startIndex)?.let { playedIds.add(it.id.toString()) }

        val mediaItems = tracks.map { buildMediaItem(it) }
        scope.launch {
            controllerReady.await()
            val ctrl = controller ?: return@launch
            // startIndex is clamped: 10 tracks with startIndex 12 start at index 9.
            ctrl.setMediaItems(mediaItems, startIndex.coerceIn(0, mediaItems.size - 1), 0)
            ctrl.prepare()
            ctrl.play()
        }
    }

    fun togglePlayPause() {
        controller?.let { c ->
            if (c.isPlaying) c.pause() else {
                runCatching { container.mixerEngine.stopAll() }
                // 播放失败后恢复（reset）：仍挂在空闲态，需重新准备
                if (c.playbackState == Player.STATE_IDLE && c.mediaItemCount > 0) {
                    val pos = c.currentPosition
                    c.prepare()
                    c.seekTo(pos)
                }
                c.play()
            }
        }
    }

    /** 暂停播放 */
    fun pause() { runCatching { controller?.pause() } }

    /**
     * next and previous do nothing while the controller is not connected.
     */
    fun next() { controller?.seekToNextMediaItem() }
    fun previous() { controller?.seekToPreviousMediaItem() }
    fun seekToIndex(index: Int) {
        val c = controller ?: return
        // Indexes outside the queue are ignored.
        if (index in 0 until c.mediaItemCount) {
            c.seekTo(index, 0)
            c.play()
        }
    }
    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs)
        // Set right away because the polling loop does not refresh the position while paused.
        _state.value = _state.value.copy(positionMs = positionMs)
    }

    /** 更新当前播放中曲目的收藏状态（同步到队列） */
    fun updateFavorite(trackId: Long, isFavorite: Boolean) {
        // Changes only apply when a track is current: the state copy only if the ids match, and
        // the trackById entry so later transitions show the new value.
        _state.value.currentTrack?.let { cur ->
            if (cur.id == trackId) {
                _state.value = _state.value.copy(currentTrack = cur.copy(isFavorite = isFavorite))
            }
            trackById[trackId.toString()]?.let { trackById[trackId.toString()] = it.copy(isFavorite = isFavorite) }
        }
    }
}
