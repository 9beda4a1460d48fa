package com.beltara.app.alarm

import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.beltara.app.sleepmon.SleepMonitorService
import com.beltara.app.ui.theme.BeltaraTheme

/**
 * 全屏响铃页：起床闹钟。
 * 停止 / 贪睡；锁屏 + 亮屏（setShowWhenLocked）。
 */
class AlarmRingActivity : ComponentActivity() {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 响铃前先停掉睡眠监测
        SleepMonitorService.stop(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        setContent {
            BeltaraTheme {
                AlarmRingScreen(
                    onStop = { finish() },
                    onSnooze = { WakeAlarmScheduler.snooze(this); finish() },
                    setPlayer = { player = it },
                    startVibrate = { startVibrate() },
                )
            }
        }
    }

    private fun startVibrate() {
        // Without a vibrator service this returns early, leaving the field null so onDestroy has
        // nothing to cancel.
        val v = (getSystemService(VIBRATOR_SERVICE) as? Vibrator) ?: return
        vibrator = v
        // 0 不震、0.5s 震、1.2s 停 ... 从头循环
        val pattern = longArrayOf(0, 500, 1200, 500, 1200, 500, 2000)
        // A failure here is swallowed, so ringing goes on without vibration.
        runCatching {
            v.vibrate(VibrationEffect.createWaveform(pattern, 0))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each release step is guarded, so a failure in one cannot skip the rest or the
        // notification cancel.
        runCatching { player?.release() }
        player = null
        runCatching { vibrator?.cancel() }
        vibrator = null
        // 清掉响铃通知
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // 2003 must match the id the ring notification was posted with.
        nm?.cancel(2003)
    }
}
