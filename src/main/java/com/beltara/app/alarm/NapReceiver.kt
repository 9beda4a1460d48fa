/*
 * Handles the nap alarm broadcast. It first offers the trigger time to the running app's
 * NapEngine. If the engine is unavailable or reports the alarm unhandled, it records the nap
 * session from persisted data on an IO coroutine kept alive by goAsync. In both cases it then
 * opens NapRingActivity and posts a high-priority ongoing alarm notification. That notification's
 * full-screen intent opens the same activity, as a second route to the ring screen.
 */
package com.beltara.app.alarm

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.beltara.app.BeltaraApp
import com.beltara.app.nap.NapRingActivity
import com.beltara.app.player.NapEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 小憩闹钟到点。主进程在时交给 [NapEngine.onAlarmFired]；
 * 否则走兜底，按持久化的元数据补记本轮小憩会话。
 *
 * 随后拉起 NapRingActivity 全屏响铃，并发锁屏通知兜底。
 */
class NapReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        if (intent.action != NapAlarm.ACTION_RING) return
        // 0 when the extra is missing; the value is passed on unchanged to both the engine and the
        // persisted-meta path.
        val triggerAt = intent.getLongExtra(NapAlarm.EXTRA_TRIGGER_AT, 0L)
        val appCtx = context.applicationContext
        // 主路径：进程在，交给 NapEngine。
        val handledByEngine =
            (appCtx as? BeltaraApp)?.container?.napEngine?.onAlarmFired(triggerAt) ?: false
        if (!handledByEngine) {
            // 兜底：补记当轮小憩会话。
            Log.i("NapAlarm", "兜底触发（进程重启），补记小憩会话")
            // The ring starts right away below, without waiting for this recording to finish.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    NapEngine.recordFromPersistedMeta(appCtx, triggerAt)
                } finally {
                    pending.finish()
                }
            }
        }
        startRing(context)
    }

    /** 拉起 [NapRingActivity] 全屏响铃，再发锁屏通知兜底。 */
    private fun startRing(context: Context) {
        // NEW_TASK is needed because a receiver context has no task. CLEAR_TOP clears activities
        // above an existing NapRingActivity instead of leaving them over it.
        context.startActivity(
            Intent(context, NapRingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        notifyFallback(context)
    }

    private fun notifyFallback(context: Context) {
        // On API 33+ without POST_NOTIFICATIONS nothing is posted, and the direct activity start
        // is the only route.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 渠道不带铃声，只发兜底通知
        val ch =
            NotificationChannel(CHANNEL_ID, "小憩结束", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "午睡到点轻轻叫醒你"
                setSound(null, null)
            }
        // Creating a channel whose id already exists is allowed, so this runs on each ring.
        nm.createNotificationChannel(ch)

        // Request code 0 with FLAG_UPDATE_CURRENT means every ring reuses the same PendingIntent.
        val fullScreen =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, NapRingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Because it is ongoing, the user cannot swipe it away; it stays until it is cancelled by
        // NOTIFY_ID.
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("小憩结束 🌤️")
                .setContentText("轻轻睁开眼睛，下午才刚刚开始")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                .build()
        nm.notify(NOTIFY_ID, notification)
    }

    /**
     * Public so other code can reach this channel and cancel the notification by NOTIFY_ID.
     */
    companion object {
        const val CHANNEL_ID = "nap_end"
        const val NOTIFY_ID = 3003
    }
}
