/*
 * Shows a full-screen alarm over the lock screen when a nap ends and plays a wake-up sound. The
 * activity sets lock-screen and screen-on behaviour and hosts NapRingScreen. It owns the
 * MediaPlayer that the composable hands back through bindPlayer, and in onDestroy it releases that
 * player and cancels the nap notification. The composable reads the chosen sound key and nap
 * details from SettingsStore and looks up the audio URL through the app container's API. It then
 * starts looping playback with a 12-second volume ramp and calls onStop after a further 120
 * seconds. Both buttons and the timeout end in finish(); snooze calls NapAlarm.snooze first.
 */
package com.beltara.app.nap

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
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
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.WbSunny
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
import com.beltara.app.alarm.NapAlarm
import com.beltara.app.alarm.NapReceiver
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.ui.theme.BeltaraTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Nap alarm ringing Activity: shown on top of the lock screen,
 * where the alarm can be snoozed or turned off.
 */
class NapRingActivity : ComponentActivity() {
    /**
     * Set only after playback has started, so the activity, not the composable, releases it
     * whenever it is destroyed.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 27 the activity-level calls are used; older releases need the window flags to
        // show over the keyguard and wake the screen.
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
                // Snooze reschedules through NapAlarm before finishing, while stop and the
                // auto-stop timer only finish; onDestroy does the cleanup in every case.
                NapRingScreen(
                    onStop = { finish() },
                    onSnooze = { NapAlarm.snooze(this); finish() },
                    bindPlayer = { player = it },
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // runCatching keeps a release error from skipping the notification cancel below, and
        // clearing the field drops the reference to the released player.
        runCatching { player?.release() }
        player = null
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(NapReceiver.NOTIFY_ID)
    }
}

/**
 * 小憩闹钟到点的全屏唤醒界面。暖色竖向渐变背景；太阳辉光缓慢漂移 ≈7s；"该醒啦"；小睡元信息；
 * "轻唤醒 · 声景名 · 音量渐强 12 秒" 胶囊；双按钮 再睡 5 分钟 / 我睡饱啦（白底）。
 * 用独立的 MediaPlayer 播放所选唤醒声景，音量在 12 秒内渐强，两分钟后自动停止。
 */
@Composable
private fun NapRingScreen(
    onStop: () -> Unit,
    onSnooze: () -> Unit,
    bindPlayer: (MediaPlayer?) -> Unit,
) {
    val context = LocalContext.current
    // Assumes the application class is BeltaraApp. Any other application class throws a
    // ClassCastException here.
    val container = (context.applicationContext as BeltaraApp).container
    // remember keeps one SettingsStore across recompositions.
    val store = remember { SettingsStore(context) }
    // These defaults show until the effect reads stored values; "birds" also stays as the key when
    // the stored sound is null or blank.
    var soundKey by remember { mutableStateOf("birds") }
    var soundName by remember { mutableStateOf("清晨声景") }
    var napMinutes by remember { mutableStateOf(0) }
    var napLabel by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled when it
    // leaves, which also cancels the ramp and the timer.
    LaunchedEffect(Unit) {
        // first() takes the current stored value; null becomes empty, and blank falls back to the
        // existing key.
        soundKey = store.napSound.first().orEmpty().ifBlank { soundKey }
        soundName = soundLabelOf(soundKey)
        // Integer division by 60: 1500 gives 25, and anything under 60 gives 0, which selects the
        // fallback sentence below.
        napMinutes = store.napSessionMeta().second / 60
        napLabel = store.napLabel()
        // 按声景 key 查找音频地址；播放失败静默降级。
        val url: String? = withContext(Dispatchers.IO) {
            runCatching {
                container.api.mixerSounds().items.firstOrNull { it.key == soundKey }?.audioUrl
            }
                .getOrNull()
                ?.let(container::absoluteUrl)
        } ?: return@LaunchedEffect
        // If any setup step throws, the player is released here and never reaches bindPlayer, so
        // the activity never holds a half-initialised player.
        val player = MediaPlayer()
        val started = runCatching {
            // USAGE_ALARM plays the sound as an alarm rather than as media.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(url)
            player.isLooping = true
            // Playback starts nearly silent at 0.05; prepare() is the blocking variant, so start()
            // can follow at once.
            player.setVolume(0.05f, 0.05f)
            player.prepare()
            player.start()
        }
        if (started.isFailure) {
            runCatching { player.release() }
            return@LaunchedEffect
        }
        bindPlayer(player)
        // Each second v = (n+1)·0.55/12 + 0.05: step 1 gives about 0.096, step 6 about 0.325, and
        // step 12 exactly 0.6, which the cap also enforces.
        repeat(12) {
            delay(1000)
            val v = ((it + 1) * 0.55f / 12 + 0.05f).coerceAtMost(0.6f)
            // runCatching keeps a failing setVolume from ending the effect.
            runCatching { player.setVolume(v, v) }
        }
        // 两分钟后自动停止
        delay(120_000)
        // This fires about 132 seconds after playback starts, which is the 12-second ramp plus the
        // 120-second delay.
        onStop()
    }

    // A warm vertical gradient forms the base, and the canvas glow and the column are drawn over
    // it in that order.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF2E3A5C), Color(0xFFB07A4E), Color(0xFFE8B06E)))
            )
    ) {
        // 太阳漂移辉光（≈7s）
        val driftT = rememberInfiniteTransition(label = "napGlow")
        // The value runs from 0 to 1 over 7 seconds and back, and it drives the glow position.
        val drift by driftT.animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(7000, easing = LinearEasing),
                RepeatMode.Reverse,
            ),
            label = "napDrift",
        )
        Canvas(Modifier.fillMaxSize()) {
            // The glow centre moves between (0.50w, 0.30h) and (0.56w, 0.32h); on a
            // 1080-pixel-wide canvas, x shifts from 540 to about 605.
            val center = Offset(
                size.width * (0.5f + drift * 0.06f),
                size.height * (0.30f + drift * 0.02f),
            )
            // Brush and circle share centre and radius, so the gradient reaches transparent
            // exactly at the circle edge.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0xFFFFE0A8).copy(alpha = 0.35f), Color.Transparent),
                    center = center,
                    radius = size.width * 0.7f,
                ),
                radius = size.width * 0.7f,
                center = center,
            )
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            Text("小憩结束", color = Color.White.copy(alpha = 0.78f), style = MaterialTheme.typography.labelMedium)

            // The flexible spacers weigh 1 here and 1.1 below the pill, so leftover height splits
            // about 48/52 and the content sits slightly above centre.
            Spacer(Modifier.weight(1f))

            // 太阳（轻呼吸）
            val sunT = rememberInfiniteTransition(label = "napBreath")
            // Scale swings between 0.88 and 1.08 over 2.6 seconds each way. Applied in
            // graphicsLayer, it scales the halo without changing layout, so the icon does not
            // move.
            val pulse by sunT.animateFloat(
                0.88f,
                1.08f,
                infiniteRepeatable(
                    tween(2600),
                    RepeatMode.Reverse,
                ),
                label = "napHalo",
            )
            Box(contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(220.dp)
                        .graphicsLayer {
                            scaleX = pulse
                            scaleY = pulse
                        }
                        .background(
                            Brush.radialGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.16f), Color.Transparent)
                            ),
                            CircleShape,
                        )
                )
                Icon(
                    Icons.Filled.WbSunny,
                    null,
                    tint = Color(0xFFFFE3B3),
                    modifier = Modifier.size(110.dp),
                )
            }

            Spacer(Modifier.height(24.dp))
            Text(
                "该醒啦 ☀️", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Light
            )
            Spacer(Modifier.height(10.dp))
            // The nap length shows only when it is at least one minute, and the label is appended
            // after a separator only when it is not blank.
            if (napMinutes > 0) {
                val mins = napMinutes.coerceAtLeast(1)
                val label = if (napLabel.isNotBlank()) " · $napLabel" else ""
                Text(
                    "刚刚小睡了 $mins 分钟$label",
                    color = Color.White.copy(alpha = 0.88f),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    "轻轻睁开眼睛，下午才刚刚开始",
                    color = Color.White.copy(alpha = 0.88f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(16.dp))

            // A 999 dp corner radius is more than half the pill's height, so the ends are fully
            // round.
            Surface(shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.16f)) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.WbSunny,
                        null,
                        tint = Color(0xFFFFE3B3),
                        modifier = Modifier.size(15.dp),
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        "轻唤醒 · $soundName · 音量渐强 12 秒",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Spacer(Modifier.weight(1.1f))

            // 双按钮：再睡 5 分钟 / 我睡饱啦（白底）
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1 for equal widths. clip comes before background and
                // clickable, so the fill and the ripple follow the rounded corners.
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
                        Icon(
                            Icons.Filled.Snooze,
                            null,
                            tint = Color.White,
                            modifier = Modifier.size(19.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "再睡 5 分钟",
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .clickable { onStop() }
                        .padding(vertical = 17.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "我睡饱啦 ☀️",
                        color = Color(0xFF6B4A1E),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}

/**
 * Maps stored sound keys to display names; any unknown key falls back to the name the screen shows
 * before settings load.
 */
private fun soundLabelOf(key: String) = when (key) {
    "rain" -> "屋檐细雨"
    "birds" -> "晨光鸟语"
    "waves" -> "温柔海浪"
    "clock" -> "老座钟"
    "stream" -> "山泉叮咚"
    "bamboo" -> "竹林听雨"
    "valley" -> "山谷晨风"
    "meadow" -> "蜂舞草甸"
    "chimes" -> "檐下风铃"
    "teahouse" -> "老茶馆"
    "boat" -> "夜航小船"
    "sunshower" -> "太阳雨"
    "piano" -> "晨光钢琴"
    "guitar" -> "晚安吉他"
    "harp" -> "竖琴琶音"
    "musicbox" -> "八音盒"
    else -> "清晨声景"
}
