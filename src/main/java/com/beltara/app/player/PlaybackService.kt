/*
 * Hosts an ExoPlayer behind a MediaSession so media controllers can drive playback. onCreate
 * builds the player with long buffers and a caching data source, then adds two features. The first
 * toggles playback on a shake. The shared shakeEnabled field lets both the settings collector and
 * the player listener decide whether the detector runs. The second retries network errors a
 * limited number of times with growing delays, and netRetryCount resets whenever the player
 * becomes ready. onDestroy shuts down the detector, the coroutines, the player and the session, in
 * that order.
 */
package com.beltara.app.player

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.beltara.app.data.local.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 前台媒体服务：通过 MediaSession 提供 ExoPlayer 播放。
 */
class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private var shakeDetector: ShakeDetector? = null
    /**
     * Main dispatcher, so the settings collector and the delayed retries touch the player on the
     * main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var shakeEnabled = true

    // 网络恢复重试：最多连续重试 5 次，从 3s 起指数退避
    private var netRetryCount = 0

    override fun onCreate() {
        super.onCreate()
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(60_000, 120_000, 15_000, 20_000) // 最小 60s / 最大 120s / 起播 15s / 重缓冲后 20s
            .setBackBuffer(120_000, true)                          // 保留已播 120s 作为回退缓冲
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(StreamCache.dataSourceFactory(this)))
            .build()
        mediaSession = MediaSession.Builder(this, player).build()

        // 摇一摇暂停/继续：播放中才生效，可在设置里关闭
        val settings = SettingsStore(this)
        shakeDetector = ShakeDetector(this) {
            if (player.isPlaying) player.pause() else player.play()
        }
        serviceScope.launch {
            settings.shakeEnabled.collect {
                shakeEnabled = it
                // Re-evaluated on each settings change, so turning the option off stops the
                // detector even during playback.
                if (it && player.isPlaying) shakeDetector?.start() else shakeDetector?.stop()
            }
        }
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (shakeEnabled && isPlaying) shakeDetector?.start() else shakeDetector?.stop()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Reaching READY clears the counter, so each new outage gets the full five
                // retries.
                if (state == Player.STATE_READY) netRetryCount = 0
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!isNetworkRelated(error) || netRetryCount >= MAX_NET_RETRY) return
                // The delay doubles per attempt: a count of 0 gives 3000 shl 0 = 3000 ms, and a
                // count of 4 gives 48000 ms; at a count of 5 the check above returns first.
                val delayMs = RETRY_BASE_DELAY_MS shl netRetryCount // 3s, 6s, 12s, 24s, 48s
                netRetryCount++
                serviceScope.launch {
                    delay(delayMs)
                    // The player only prepares again if it is still idle and should still play.
                    // The position is saved before prepare so seekTo can resume from it.
                    // runCatching swallows any exception from this attempt.
                    if (player.playbackState == Player.STATE_IDLE && player.playWhenReady) {
                        runCatching {
                            val pos = player.currentPosition
                            player.prepare()
                            player.seekTo(pos)
                        }
                    }
                }
            }
        })
    }

    /**
     * Besides the explicit network codes, an unspecified IO error is also treated as retryable.
     */
    private fun isNetworkRelated(error: PlaybackException): Boolean = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> true
        else -> false
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // Swiping the app away ends the service only when playback is not meant to continue.
        if (player == null || !player.playWhenReady) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        shakeDetector?.stop()
        shakeDetector = null
        // Cancelling the scope before release stops pending retry coroutines from touching a
        // released player.
        serviceScope.cancel()
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    private companion object {
        const val MAX_NET_RETRY = 5
        const val RETRY_BASE_DELAY_MS = 3_000L
    }
}
