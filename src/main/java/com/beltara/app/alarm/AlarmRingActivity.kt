/*
 * Shows the full-screen wake alarm. The activity stops sleep monitoring, lets itself appear over
 * the lock screen and turn the screen on, then hosts AlarmRingScreen. The screen reads the wake
 * settings, looks up the chosen sound's audio URL and plays it on a looping alarm-usage
 * MediaPlayer with a stepwise volume ramp. It then starts vibration and snoozes by itself after
 * four more minutes. The player comes back through bindPlayer and vibration is started through
 * startVibrate, so the activity owns both and releases them, along with the ring notification, in
 * onDestroy.
 */
package com.beltara.app.alarm

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltara.app.BeltaraApp
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.sleepmon.SleepMonitorService
import com.beltara.app.ui.theme.BeltaraTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 全屏响铃页：起床闹钟。
 * 停止 / 贪睡；锁屏 + 亮屏（setShowWhenLocked）。
 */
class AlarmRingActivity : ComponentActivity() {
    /**
     * Set by AlarmRingScreen through bindPlayer once playback setup has run; null before that and
     * after onDestroy releases it.
     */
    private var player: MediaPlayer? = null
    /**
     * Kept only so onDestroy can cancel the repeating waveform that startVibrate starts.
     */
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 响铃前先停掉睡眠监测
        SleepMonitorService.stop(this)
        // From API 27 the activity-level calls are used; below that the same behaviour comes from
        // window flags.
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
        // Stop and snooze both end in finish(), so the stop, snooze and auto-snooze paths all lead
        // to onDestroy tearing down sound, vibration and the notification.
        setContent {
            BeltaraTheme {
                AlarmRingScreen(
                    onStop = { finish() },
                    onSnooze = { WakeAlarmScheduler.snooze(this); finish() },
                    bindPlayer = { player = it },
                    startVibrate = { startVibrate() },
                )
            }
        }
    }

    /**
     * Starts an endlessly repeating vibration, and returns quietly when no Vibrator service is
     * available.
     */
    private fun startVibrate() {
        val v = (getSystemService(VIBRATOR_SERVICE) as? Vibrator) ?: return
        vibrator = v
        // 0 不震、0.5s 震、1.2s 停 ... 从头循环
        val pattern = longArrayOf(0, 500, 1200, 500, 1200, 500, 2000)
        // Any exception from the vibrate call is swallowed, so the alarm keeps ringing without
        // vibration.
        runCatching {
            // Repeat index 0 restarts the waveform from its first entry, so it loops until
            // onDestroy cancels it.
            v.vibrate(VibrationEffect.createWaveform(pattern, 0))
        }
    }

    /**
     * Each release step is wrapped on its own, so one failing step does not skip the later ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        runCatching { player?.release() }
        player = null
        runCatching { vibrator?.cancel() }
        vibrator = null
        // 清掉响铃通知
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(AlarmReceiver.NOTIFY_ID)
    }
}

/** 闹钟响铃界面：全屏、渐变背景 + 动态光晕 + 呼吸大时钟、声音标签、大按钮。 */
@Composable
fun AlarmRingScreen(
    onStop: () -> Unit,
    onSnooze: () -> Unit,
    bindPlayer: (MediaPlayer) -> Unit,
    startVibrate: () -> Unit,
) {
    val context = LocalContext.current
    // The container supplies both the API client for the sound list and absoluteUrl, which turns
    // the returned audio path into a full URL.
    val container = (context.applicationContext as BeltaraApp).container
    val settings = remember { SettingsStore(context) }
    // These defaults show until the effect below reads the stored settings; rampSec also decides
    // the ramp loop and the label suffix.
    var rampSec by remember { mutableStateOf(30) }
    var soundKey by remember { mutableStateOf("birds") }
    var soundName by remember { mutableStateOf("清晨声景") }
    var handled by remember { mutableStateOf(false) }

    // 读设置 → 播音（音量渐强）→ 起震动，无响应时自动贪睡
    LaunchedEffect(Unit) {
        // first() takes the current stored value once, so settings changed while ringing do not
        // affect this alarm.
        rampSec = settings.wakeRampSec.first()
        soundKey = settings.wakeSound.first()
        soundName = soundLabelOf(soundKey)
        // Runs on the IO dispatcher. An exception, no matching key or a null audioUrl all give url
        // = null, which picks the system ringtone below.
        val url = withContext(Dispatchers.IO) {
            runCatching { container.api.mixerSounds().items.firstOrNull { s -> s.key == soundKey }?.audioUrl }
                .getOrNull()?.let { container.absoluteUrl(it) }
        }
        // Created outside runCatching so it can be released on failure and is handed to bindPlayer
        // in every case.
        val mp = MediaPlayer()
        // Starting volume; the ramp climbs from here to 0.95.
        val start = 0.08f
        runCatching {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            if (url != null) {
                mp.setDataSource(url)
            } else {
                // 兜底：取不到云端音频时用系统默认闹钟铃声
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                mp.setDataSource(context, uri)
                // Renames the label so the tag on screen names the fallback ringtone instead of
                // the selected sound.
                soundName = "系统闹钟声"
            }
            // Looping keeps the sound going for the whole ring. prepare() is synchronous, and any
            // exception in this block jumps to releasing the player.
            mp.isLooping = true
            mp.setVolume(start, start)
            mp.prepare()
            mp.start()
        }.onFailure { runCatching { mp.release() } }
        bindPlayer(mp)
        // A ramp of zero or less jumps straight to 0.95, then waits 2 s before vibrating.
        if (rampSec <= 0) {
            runCatching { mp.setVolume(0.95f, 0.95f) }
            delay(2000)
        } else {
            // The ramp is capped at 120 one-second steps, and step i sets start +
            // (i+1)·(0.95−start)/total. With rampSec 30, step 1 gives 0.08 + 0.87/30 ≈ 0.109 and
            // step 30 reaches 0.95.
            val total = rampSec.coerceAtMost(120)
            repeat(total) { i ->
                delay(1000)
                // coerceAtMost keeps float rounding from pushing the last steps above 0.95.
                val v = (start + (i + 1) * (0.95f - start) / total).coerceAtMost(0.95f)
                runCatching { mp.setVolume(v, v) }
            }
        }
        // Vibration begins only after the ramp, that is after rampSec seconds (at most 120), or
        // after 2 s when there is no ramp.
        startVibrate()
        // 4 分钟无响应自动贪睡
        delay(240 * 1000L)
        onSnooze()
    }

    // 现实时钟：每 10s 刷新分钟
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop ends when the composable leaves composition and its effect is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            // With a 10 s period, the minute shown can trail the real clock by up to 10 s.
            delay(10_000)
        }
    }
    // Recomputed on each recomposition from now. The time uses the default locale, while the date
    // always uses a Chinese locale.
    val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now))
    val dateText = SimpleDateFormat("M月d日 EEEE", Locale.CHINESE).format(Date(now))

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF2A1E4F), Color(0xFF6B4A8E), Color(0xFFC98A5E)))),
    ) {
        // 漂浮动态光晕：两团缓慢游走的柔光
        val glowTrans = rememberInfiniteTransition(label = "ringGlow")
        // gt moves linearly from 0 to 1 over 7 s, then back, and drives both glow positions.
        val gt by glowTrans.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse),
            label = "ringDrift",
        )
        Canvas(Modifier.fillMaxSize()) {
            // As gt goes from 0 to 1, the first glow's centre drifts from 62% to 70% of the width
            // and from 22% to 24% of the height.
            val c1 = Offset(size.width * (0.62f + gt * 0.08f), size.height * (0.22f + gt * 0.02f))
            drawCircle(
                brush = Brush.radialGradient(listOf(Color(0xFFFFD9A0).copy(alpha = 0.30f), Color.Transparent), center = c1, radius = size.width * 0.75f),
                radius = size.width * 0.75f, center = c1,
            )
            // The second glow moves against the first: x goes from 21% of the width at gt 0 to 15%
            // at gt 1, with y fixed at 8% of the height.
            val c2 = Offset(size.width * (0.15f + (1f - gt) * 0.06f), size.height * 0.08f)
            drawCircle(
                brush = Brush.radialGradient(listOf(Color(0xFF9F7AEA).copy(alpha = 0.22f), Color.Transparent), center = c2, radius = size.width * 0.55f),
                radius = size.width * 0.55f, center = c2,
            )
        }
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(9.dp))
            Text("温柔唤醒", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium)
            // This weight of 1 and the 1.1 spacer below share the leftover height, which sets the
            // clock a little above the middle.
            Spacer(Modifier.weight(1f))
            val pulse = rememberInfiniteTransition(label = "ringBreath")
            // The halo scale swings between 0.86 and 1.06, taking 2.6 s each way.
            val halo by pulse.animateFloat(
                0.86f,
                1.06f,
                infiniteRepeatable(tween(2600), RepeatMode.Reverse),
                label = "ringHalo",
            )
            // 呼吸大时钟（光晕 + 时间叠在同一 Box 中心）
            Box(contentAlignment = Alignment.Center) {
                // graphicsLayer scaling changes only drawing, so the breathing halo never shifts
                // the time text laid over it.
                Box(
                    Modifier
                        .size(216.dp)
                        .graphicsLayer { scaleX = halo; scaleY = halo }
                        .background(
                            Brush.radialGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.13f), Color.Transparent),
                            ),
                            CircleShape,
                        ),
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(timeText, color = Color.White, fontSize = 76.sp, fontWeight = FontWeight.Light)
                    Text(dateText, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.titleSmall)
                }
            }
            Spacer(Modifier.height(22.dp))
            // 声音 / 渐强标签
            Surface(shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.14f)) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Alarm, null, modifier = Modifier.size(16.dp), tint = Color.White)
                    Spacer(Modifier.width(7.dp))
                    // The ramp suffix appears only when rampSec > 0; with 30 the tag ends in "音量渐强
                    // 30秒".
                    Text(
                        "唤醒声 · $soundName" + if (rampSec > 0) " · 音量渐强 ${rampSec}秒" else "",
                        color = Color.White, style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Spacer(Modifier.weight(1.1f))
            // 操作按钮
            Row(
                Modifier.fillMaxWidth().padding(bottom = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Snooze button; it runs the same callback that the auto-snooze timer uses.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.14f))
                        .clickable { onSnooze() }
                        .padding(vertical = 17.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Snooze, null, modifier = Modifier.size(19.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("再睡 5 分钟", color = Color.White, style = MaterialTheme.typography.titleSmall)
                    }
                }
                // Stop button; its callback only finishes the activity.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .clickable { onStop() }
                        .padding(vertical = 17.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("我起床了 ☀️", color = Color(0xFF5B3A6B), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}

/**
 * Maps a stored sound key to its display name. An unknown key falls back to the same generic name
 * that soundName starts with.
 */
internal fun soundLabelOf(key: String): String = when (key) {
    "rain" -> "屋檐细雨"; "guitar" -> "晚安吉他"; "birds" -> "晨光鸟语"; "chimes" -> "檐下风铃"
    "waves" -> "温柔海浪"; "musicbox" -> "八音盒"; "piano" -> "晨光钢琴"; "clock" -> "老座钟"
    "bamboo" -> "竹林听雨"; "stream" -> "山泉叮咚"; "valley" -> "山谷晨风"; "boat" -> "夜航小船"; "harp" -> "竖琴琶音"
    else -> "清晨声景"
}
