/*
 * Builds the wake-alarm settings screen: it shows the stored alarm time, on/off state, repeat
 * mode, wake sound and fade-in length, and saves any change through SettingsStore. Every displayed
 * value comes from the store's flows, so the screen redraws from what was persisted rather than
 * from local copies. Each edit writes all six fields in one setWakeAlarm call, then, in the same
 * coroutine, asks WakeAlarmScheduler to reschedule. The time is changed in a 24-hour picker
 * dialog, and the sound list is narrowed by a one-time fetch of the backend mixer's keys. A
 * warning card links to system settings when exact alarms are not allowed, and cellHeightFor gives
 * the nested sound grid a fixed height.
 */
package com.beltara.app.ui.screens.wake

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.alarm.WakeAlarmScheduler
import com.beltara.app.data.local.SettingsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Pairs of stored sound key and display label. The key is what setWakeAlarm saves and what is
 * matched against the mixer's keys, and list order sets the grid order; keys must stay unique
 * because the grid uses them as item keys.
 */
private val WAKE_SOUNDS = listOf(
    "birds" to "晨光鸟语",
    "valley" to "山谷晨风",
    "piano" to "晨光钢琴",
    "chimes" to "檐下风铃",
    "musicbox" to "八音盒",
    "harp" to "竖琴琶音",
    "stream" to "山泉叮咚",
    "bamboo" to "竹林听雨",
    "boat" to "夜航小船",
    "waves" to "温柔海浪",
    "guitar" to "晚安吉他",
)

/**
 * Pairs of repeat key and label; the key is stored as-is and passed to
 * WakeAlarmScheduler.nextTriggerMillis to work out the next trigger.
 */
internal val REPEAT_OPTIONS = listOf(
    "daily" to "每天",
    "workdays" to "工作日",
    "weekends" to "周末",
    "once" to "仅一次",
)

/**
 * Fade-in lengths in seconds paired with labels; the chosen number is saved as rampSec, and 0 is a
 * valid choice.
 */
private val RAMP_OPTIONS = listOf(0 to "立即", 15 to "15 秒", 30 to "30 秒", 60 to "60 秒")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WakeScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // The application object must be BeltaraApp, or this cast throws.
    val app = context.applicationContext as BeltaraApp
    val container = app.container
    val store = remember { SettingsStore(context) }
    val scope = rememberCoroutineScope()
    // Until each flow's first emission, these initial values stand in: disabled, 07:30, daily,
    // birds and a 30-second ramp.
    val enabled by store.wakeEnabled.collectAsStateWithLifecycle(initialValue = false)
    val wakeTime by store.wakeTime.collectAsStateWithLifecycle(initialValue = 7 to 30)
    val repeat by store.wakeRepeat.collectAsStateWithLifecycle(initialValue = "daily")
    val wakeSound by store.wakeSound.collectAsStateWithLifecycle(initialValue = "birds")
    val rampSec by store.wakeRampSec.collectAsStateWithLifecycle(initialValue = 30)
    var editing by remember { mutableStateOf(false) }
    // Only offer the wake sounds the backend mixer lists; fall back to the full set.
    var sounds by remember { mutableStateOf(WAKE_SOUNDS) }
    // Keyed on Unit, so it runs once each time the screen enters composition. Any failure of the
    // call is swallowed by runCatching and the full list stays. Example: mixer keys {piano, waves,
    // x} leave [piano, waves] in WAKE_SOUNDS order, and no matching keys give an empty list, which
    // falls back to all eleven.
    LaunchedEffect(Unit) {
        runCatching { container.api.mixerSounds() }.onSuccess { resp ->
            val keys = resp.items.map { it.key }.toSet()
            val filtered = WAKE_SOUNDS.filter { keys.contains(it.first) }
            sounds = filtered.ifEmpty { WAKE_SOUNDS }
        }
    }

    // Blank when the alarm is off or the scheduler returns null for the next trigger. Otherwise
    // the millis are formatted with Chinese month, day, weekday and 24-hour time for the subtitle.
    val nextDate =
        if (enabled) WakeAlarmScheduler.nextTriggerMillis(repeat, wakeTime.first, wakeTime.second)
            ?.let { SimpleDateFormat("M月d日 EEEE HH:mm", Locale.CHINESE).format(Date(it)) } ?: ""
        else ""
    // Remembered once per composition, so the value is not read again while the screen stays
    // composed.
    val exactAlarmGranted = remember { canScheduleExact(context) }

    // Default arguments take the values from the current composition, so the toggle passes only
    // the new enabled flag and the time dialog passes only hour and minute. Repeat, sound and ramp
    // are resaved unchanged. Unlike the option handlers below, this always reschedules, including
    // when the alarm is being turned off.
    fun persist(newEnabled: Boolean = enabled, hour: Int = wakeTime.first, minute: Int = wakeTime.second) {
        scope.launch {
            store.setWakeAlarm(newEnabled, hour, minute, repeat, wakeSound, rampSec)
            WakeAlarmScheduler.reschedule(context)
        }
    }

    // Each block below is a separate lazy item, and the exact-alarm card is added only when
    // permission is missing, so item positions shift with that check.
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row {
                RPText(
                    "‹ 返回",
                    style = RPTheme.type.body.copy(color = RPTheme.colors.textSecondary),
                    modifier = Modifier.clickable { onClose() },
                )
            }
        }

        item {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    RPText(
                        "WAKE ALARM",
                        style = RPTheme.type.micro.copy(
                            color = RPTheme.colors.accent,
                            letterSpacing = 0.26.sp,
                        ),
                    )
                    RPSpacer(10.dp)
                    RPText(
                        "起床闹钟",
                        style = RPTheme.type.pageTitle.copy(letterSpacing = (-0.12).sp),
                    )
                    RPSpacer(6.dp)
                    // The next trigger text replaces the hint only when nextDate is non-empty,
                    // which needs the alarm on and a non-null trigger time.
                    RPText(
                        if (nextDate.isNotEmpty()) "下一次：$nextDate" else "开启后，戴上耳机安静睡，到点由耳机唤醒 ☁",
                        align = TextAlign.Center,
                        style = RPTheme.type.body.copy(color = RPTheme.colors.textSecondary),
                    )
                    RPSpacer(20.dp)
                    // Zero-padded 24-hour display, so hour 7 and minute 5 show as 07:05. Tapping
                    // it sets editing, which opens the picker dialog further down.
                    RPText(
                        "%02d:%02d".format(wakeTime.first, wakeTime.second),
                        style = RPTheme.type.timer.copy(fontSize = 58.sp, letterSpacing = (-1).sp),
                        modifier = Modifier.testTag("wake:clock").clickable { editing = true },
                    )
                    RPSpacer(4.dp)
                    RPText("点击调整时间", style = RPTheme.type.caption)
                    RPSpacer(20.dp)
                    // The switch shows the stored enabled flag and does not flip on its own. It
                    // changes only after persist writes the new value and the flow emits it.
                    RPSwitch(
                        checked = enabled,
                        modifier = Modifier.testTag("wake:toggle"),
                        onChange = { v ->
                            persist(v)
                        },
                    )
                }
            }
        }

        // canScheduleExact is true below Android 12, so this card and the settings intent it opens
        // only appear on versions where that intent exists.
        if (!exactAlarmGranted) {
            item {
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(40.dp).background(RPTheme.colors.warning, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            RPText("!", style = RPTheme.type.heading.copy(color = Color.White))
                        }
                        RPSpacer(12.dp)
                        Column(Modifier.weight(1f)) {
                            RPText("需要开启精确闹钟", style = RPTheme.type.heading)
                            RPSpacer(3.dp)
                            RPText(
                                "闹钟才能准时、静默地把你唤醒。",
                                style = RPTheme.type.caption.copy(color = RPTheme.colors.textSecondary),
                            )
                        }
                        RPGhostButton("开启") {
                            // Opens the system screen for granting exact-alarm permission; on
                            // return, the card's visibility depends on exactAlarmGranted, which is
                            // remembered once.
                            context.startActivity(
                                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM),
                            )
                        }
                    }
                }
            }
        }

        item {
            Column {
                WakeLabel("重复")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    REPEAT_OPTIONS.forEach { (key, label) ->
                        WakeOpt(
                            label,
                            repeat == key,
                            {
                                // Saves all six fields with only the repeat key swapped in, then
                                // reschedules only while the alarm is on; when off, the choice is
                                // stored for later.
                                scope.launch {
                                    store.setWakeAlarm(
                                        enabled,
                                        wakeTime.first,
                                        wakeTime.second,
                                        key,
                                        wakeSound,
                                        rampSec,
                                    )
                                    if (enabled) WakeAlarmScheduler.reschedule(context)
                                }
                            },
                            Modifier.weight(1f).testTag("wake:repeat:$key"),
                        )
                    }
                }
            }
        }

        item {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(14.dp).background(AccentBlue, CircleShape))
                    RPSpacer(8.dp)
                    WakeLabel("唤醒音乐", small = false, modifier = Modifier.padding(bottom = 0.dp))
                    RPSpacer(1.dp)
                    RPText(
                        "戴上耳机也能听见",
                        style = RPTheme.type.caption.copy(color = RPTheme.colors.textTertiary),
                    )
                }
                RPSpacer(10.dp)
                // The grid scrolls in the same direction as the enclosing LazyColumn, so it needs
                // a bounded height. Scrolling is turned off and the height comes from
                // cellHeightFor, whose 8dp row gap matches verticalArrangement here.
                BoxWithConstraints {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        userScrollEnabled = false,
                        modifier = Modifier.height(cellHeightFor(sounds.size)),
                    ) {
                        // Keyed by sound key, so selection highlighting follows the sound even if
                        // the filtered list changes after the mixer fetch.
                        items(sounds, key = { it.first }) { (key, name) ->
                            val on = wakeSound == key
                            GlassCard(
                                Modifier
                                    .testTag("wake:sound:$key")
                                    .clickable {
                                        // Same save-then-maybe-reschedule pattern as the repeat
                                        // options, with only the sound key replaced.
                                        scope.launch {
                                            store.setWakeAlarm(
                                                enabled,
                                                wakeTime.first,
                                                wakeTime.second,
                                                repeat,
                                                key,
                                                rampSec,
                                            )
                                            if (enabled) WakeAlarmScheduler.reschedule(context)
                                        }
                                    },
                                padding = PaddingValues(14.dp, 10.dp),
                                selected = on,
                            ) {
                                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            Modifier
                                                .size(6.dp)
                                                .alpha(if (on) 1f else 0.45f)
                                                .background(AccentBlue, CircleShape),
                                        )
                                        RPSpacer(7.dp)
                                        RPText(
                                            name,
                                            maxLines = 1,
                                            style = RPTheme.type.body.copy(
                                                color = if (on) Color.White else Color.White.copy(alpha = 0.82f),
                                                letterSpacing = (-0.14).sp,
                                            ),
                                        )
                                    }
                                    // Caption priority: the selected sound shows its own label
                                    // first, then waves and valley share one label, and every
                                    // other key gets the remaining one.
                                    RPText(
                                        if (on) "已选" else if (key == "waves" || key == "valley") "平静" else "放松",
                                        style = RPTheme.type.caption.copy(
                                            fontSize = 10.sp,
                                            color = RPTheme.colors.textTertiary,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        item {
            Column {
                WakeLabel("逐渐唤醒")
                RPSpacer(10.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RAMP_OPTIONS.forEach { (sec, label) ->
                        WakeOpt(
                            label,
                            rampSec == sec,
                            {
                                // Same pattern again, with only the ramp seconds replaced; the
                                // value saved is the number from RAMP_OPTIONS, not its label.
                                scope.launch {
                                    store.setWakeAlarm(
                                        enabled,
                                        wakeTime.first,
                                        wakeTime.second,
                                        repeat,
                                        wakeSound,
                                        sec,
                                    )
                                    if (enabled) WakeAlarmScheduler.reschedule(context)
                                }
                            },
                            Modifier.weight(1f).testTag("wake:ramp:$sec"),
                        )
                    }
                }
                RPSpacer(6.dp)
                RPText(
                    "松果精灵会把唤醒音乐慢慢拉起来，而不是突然炸醒你。",
                    style = RPTheme.type.caption.copy(color = RPTheme.colors.textSecondary),
                )
            }
        }

        item {
            RPText(
                "✓ 静默闹钟 · 准时唤醒 · 不惊动同房间的人",
                align = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
                style = RPTheme.type.micro.copy(color = RPTheme.colors.textTertiary),
            )
        }
    }

    // The picker state is remembered inside this branch, so it leaves composition when the dialog
    // closes. Each opening starts again from the stored time, and cancelling or dismissing
    // discards any change.
    if (editing) {
        val tp = rememberTimePickerState(
            initialHour = wakeTime.first,
            initialMinute = wakeTime.second,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(onClick = {
                    editing = false
                    persist(hour = tp.hour, minute = tp.minute)
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
            title = { Text("设置闹钟时间") },
            text = { TimePicker(state = tp) },
        )
    }
}

/**
 * Answers whether exact alarms may be set: true below Android 12 (API 31), otherwise
 * AlarmManager.canScheduleExactAlarms decides. The version check comes first because that method
 * only exists from API 31.
 */
private fun canScheduleExact(context: Context): Boolean {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
}

// Height of a three-column grid of 46dp cells with 8dp gaps, at least one row.
internal fun cellHeightFor(count: Int): Dp {
    // Ceiling of count over three, never below one row. For example, 11 sounds give 13 / 3 = 4
    // rows and 4 × 46 + 3 × 8 = 208dp, while 0 or 3 sounds give one row of 46dp.
    val rows = ((count + 2) / 3).coerceAtLeast(1)
    return (rows * 46 + (rows - 1) * 8).dp
}
