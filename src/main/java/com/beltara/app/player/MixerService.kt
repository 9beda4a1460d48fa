/*
 * Keeps the shared MixerEngine playing in the background as a foreground service and mirrors its
 * state in a notification. onCreate posts a placeholder notification at once, then watches the
 * engine's isPlaying and active flows together. Each combined value rebuilds the notification text
 * and buttons, and stops the service once no sounds are active. The notification buttons send
 * intents back to this same service, and onStartCommand turns them into engine calls. Those calls
 * change the flows, which refresh the notification. Callers go through the companion's start and
 * stop.
 */
package com.beltara.app.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.beltara.app.BeltaraApp
import com.beltara.app.MainActivity
import com.beltara.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 前台服务：让声境混音在后台继续播放，并在通知中提供暂停/继续/停止控制；
 * 混音列表为空时自行停止。
 */
class MixerService : Service() {

    /**
     * Runs on the main thread without an extra dispatch, and is cancelled in onDestroy so the
     * collector ends with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Reads the engine from the application container on every access instead of holding its own
     * copy.
     */
    private val engine: MixerEngine
        get() = (application as BeltaraApp).container.mixerEngine

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // A service started with startForegroundService must call startForeground soon, so this
        // posts a notification before any engine state has arrived; the empty summary falls back
        // to "正在混音".
        startForeground(NOTIFICATION_ID, buildNotification(playing = false, summary = ""))

        scope.launch {
            // combine emits once both flows have a value, then again whenever either one changes.
            combine(engine.isPlaying, engine.active) { playing, active -> playing to active }
                .collect { (playing, active) ->
                    val summary = engine.soundNames(active.keys.toList())
                    updateNotification(buildNotification(playing, summary))
                    // This also applies to the first emission, so a service started with an empty
                    // mix stops straight away.
                    if (active.isEmpty()) stopSelf()
                }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The plain intent from start() has no action, so it matches no branch and only keeps the
        // service running.
        when (intent?.action) {
            ACTION_STOP -> engine.stopAll()
            ACTION_PAUSE -> engine.pauseAll()
            ACTION_RESUME -> engine.resumeAll()
        }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(playing: Boolean, summary: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Shows pause while playing and resume while paused, so the button always offers the
        // opposite of the current state.
        val playPauseAction = if (playing) {
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause, "暂停",
                actionPendingIntent(ACTION_PAUSE)
            )
        } else {
            NotificationCompat.Action(
                android.R.drawable.ic_media_play, "继续",
                actionPendingIntent(ACTION_RESUME)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("声境混音")
            .setContentText(summary.ifBlank { "正在混音" })
            .setOngoing(playing)
            .setContentIntent(openIntent)
            // 锁屏可见，并提供播放控制
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(playPauseAction)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel, "停止",
                    actionPendingIntent(ACTION_STOP)
                )
            )
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Using the action's hash as the request code keeps the three button intents separate, so one
     * does not overwrite another.
     */
    private fun actionPendingIntent(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(),
        Intent(this, MixerService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Reuses the ID passed to startForeground, so each update replaces the foreground notification
     * instead of adding a new one.
     */
    private fun updateNotification(notification: Notification) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, notification)
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "声境播放",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "声境混音后台播放"
            setShowBadge(false)
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "mixer_playback"
        private const val NOTIFICATION_ID = 1002

        const val ACTION_STOP = "com.beltara.app.mixer.STOP"
        const val ACTION_PAUSE = "com.beltara.app.mixer.PAUSE"
        const val ACTION_RESUME = "com.beltara.app.mixer.RESUME"

        /**
         * Goes through startForegroundService, which is why onCreate must reach startForeground.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, MixerService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MixerService::class.java))
        }
    }
}
