package com.beltara.app.nap

import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.beltara.app.alarm.NapAlarm
import com.beltara.app.ui.theme.BeltaraTheme

/**
 * Nap alarm ringing Activity: shown on top of the lock screen,
 * where the alarm can be snoozed or turned off.
 */
class NapRingActivity : ComponentActivity() {
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 27 these calls replace the window flags used on older releases, so the alarm
        // shows over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        setContent {
            BeltaraTheme {
                NapRingScreen(
                    onOff = { finish() },
                    onSnooze = { NapAlarm.snooze(this); finish() },
                    onPlayerReady = { player = it },
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Wrapped so a failing release still lets notification 3003 be cancelled.
        runCatching { player?.release() }
        player = null
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(3003)
    }
}
