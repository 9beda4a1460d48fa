/*
 * Renders the sleep-monitoring card from the service's state flow: while a session is live it
 * shows a pulsing header, elapsed time, segment count and a stop button, and otherwise a start
 * button. Starting goes through startMonitoring, which asks for RECORD_AUDIO through the launcher
 * when it is missing. Stopping only asks the service to stop; the state's later return to Idle
 * reloads the latest completed session from SleepMonitorStore. SessionReport turns that session
 * into a rule-based summary, three stats, a 24-hour histogram and a playable list of recent clips.
 * SegmentList shares one MediaPlayer across all its rows. All hour bucketing uses Calendar in the
 * device's default time zone.
 */
package com.beltara.app.ui.screens.sleep

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.sleepmon.SleepMonitorService
import com.beltara.app.sleepmon.SleepMonitorState
import com.beltara.app.sleepmon.SleepMonitorStore
import com.beltara.app.sleepmon.SleepSegment
import com.beltara.app.sleepmon.SleepSession
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 睡眠监测卡片：监测控制 + 服务状态联动 + 昨夜报告。
 *
 * 报告包括一行摘要句（规则模板）、三颗指标、一张 24 小时分布条、
 * 最近几段声音片段的播放列表。
 */
@Composable
fun SleepMonitorCard() {
    val context = LocalContext.current
    // Each new service state recomposes the card; collection pauses while the lifecycle is below
    // the started state.
    val state by SleepMonitorService.state.collectAsStateWithLifecycle()
    // Loaded once on first composition and kept across recompositions; after that it changes only
    // through the effect below. A null value hides the report and shows the first-night hint.
    var report by remember { mutableStateOf(SleepMonitorStore.latestCompleted(context)) }

    // 每次从监测中变回 Idle（停止/自动收尾），顺手刷新一次昨夜报告。
    LaunchedEffect(state) {
        // The effect is keyed on state, so it also runs on first composition. When the card opens
        // in Idle, the report is therefore read a second time right after the remember above.
        if (state is SleepMonitorState.Idle) {
            report = SleepMonitorStore.latestCompleted(context)
        }
    }

    // Only a granted result starts the service. A denial leaves the card idle with no message.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) SleepMonitorService.start(context)
    }

    // Non-null only for the Monitoring state. Any other state renders the idle layout, and every
    // branch below keys on this value.
    val monitoring = state as? SleepMonitorState.Monitoring

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The transition always runs, even when idle; its value is applied only while
            // monitoring.
            val infinite = rememberInfiniteTransition(label = "mic-pulse")
            // Swings between 0.92 and 1.08 over 1400 ms in each direction, reversing at each end.
            val pulse by infinite.animateFloat(
                initialValue = 0.92f,
                targetValue = 1.08f,
                animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
                label = "mic-scale",
            )
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .scale(if (monitoring != null) pulse else 1f)
                    .background(
                        Brush.linearGradient(
                            if (monitoring != null) {
                                listOf(Color(0xFFE85A71), Color(0xFFC2477E))
                            } else {
                                listOf(Color(0xFF4C2A85), Color(0xFF7C5CFF))
                            },
                        ),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (monitoring != null) Icons.Filled.GraphicEq else Icons.Filled.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text("睡眠监测", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = if (monitoring != null) "正在倾听夜里的动静…" else "记录鼾声与梦话，早上回听一份自己的报告",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (monitoring != null) {
                // No timer drives this text. It is rebuilt whenever this Row recomposes, which
                // happens as the pulse value read above changes while monitoring. For example,
                // 3,725,000 ms elapsed shows "1:02:05".
                Text(
                    text = formatElapsed(System.currentTimeMillis() - monitoring.startedAt),
                    color = Color(0xFFE85A71),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        if (monitoring != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The count comes from the service's emitted state, so it advances only when the
                // service publishes a new Monitoring value.
                MonitorPill(text = "已记录 ${monitoring.segmentCount} 段", modifier = Modifier.weight(1f))
                MonitorPill(text = "手机放床头即可", modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            // The card does not change when tapped. It switches only once the service emits Idle,
            // which also triggers the report reload.
            Button(
                onClick = { SleepMonitorService.stop(context) },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE85A71).copy(alpha = 0.16f),
                ),
            ) { Text("醒啦，生成昨夜报告") }
            Text(
                text = "最长监测 10 小时，清晨自动收尾",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // Either starts the service at once or first asks for the microphone permission; see
            // startMonitoring.
            Button(
                onClick = { startMonitoring(context, launcher) },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF7C5CFF),
                ),
            ) { Text("躺下，开始今晚的监测") }
            // The hint appears only when the store has no completed session yet.
            if (report == null) {
                Text(
                    text = "今晚开着它入睡，明早就能看到第一份声音报告",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // The report destructures into the session and the directory its clips are
        // resolved against.
        report?.let { (session, dir) ->
            // 正在监测时别把"昨夜"那份和本次混着看——只有非当次会话才露出来
            if (monitoring == null || session.startedAt != monitoring.startedAt) {
                Spacer(Modifier.height(16.dp))
                // Shown under both branches. While idle, any stored report is displayed.
                SessionReport(session, dir)
            }
        }
    }
}

@Composable
private fun MonitorPill(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun SessionReport(session: SleepSession, dir: File) {
    // Remembered, so one formatter is built per SessionReport and reused across recompositions.
    val dateFormat = remember { SimpleDateFormat("M月d日", Locale.getDefault()) }
    val segments = session.segments
    // Whole minutes, truncated, never below 1, so a zero or negative span still reads as one
    // minute. Example: 27,040,000 ms gives 450 minutes, shown as "7时30分".
    val durationMinutes = ((session.endedAt - session.startedAt) / 60000L).coerceAtLeast(1)

    // 规则模板生成一句话摘要
    val busiestHour = segments.groupBy { hourOf(it.startMs) }.maxByOrNull { it.value.size }
    // Rules are checked in order and the first match wins. For example, four clips in the 2
    // o'clock hour plus three snoring clips elsewhere produce the hour sentence, not the snoring
    // one. On a tie between hours, maxByOrNull keeps the first group it meets.
    val summary = when {
        segments.isEmpty() -> "一夜安静，你睡得像月光一样稳"
        busiestHour != null && busiestHour.value.size >= 4 -> "${hourLabel(busiestHour.key)}最热闹，睡前少喝点水试试"
        // Matches the kind's label text exactly, so a change to that label changes which sentence
        // is picked.
        segments.count { it.kind.label == "疑似鼾声" } >= 3 -> "鼾声有点多，试试侧睡或换个枕头高度"
        else -> "夜里有几点小动静，整体睡得不错"
    }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("昨夜报告", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // Formatted from the start time, so a session begun before midnight is dated to that
            // evening.
            Text(
                text = "${dateFormat.format(Date(session.startedAt))}夜",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = summary,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )

        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ReportStat("监测时长", "${durationMinutes / 60}时${durationMinutes % 60}分", Modifier.weight(1f))
            ReportStat("声音片段", "${segments.size} 段", Modifier.weight(1f))
            // The share of the session span not covered by clips; see quietRatio.
            ReportStat("安静占比", quietRatio(session), Modifier.weight(1f))
        }

        Spacer(Modifier.height(14.dp))
        // Drawn even with no segments, in which case every hour shows only the small stub bar.
        HourHistogram(segments)

        if (segments.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Takes the last six entries of the list and shows the final one first. For example,
            // with eight segments, rows appear in the order 8th down to 3rd.
            SegmentList(segments.takeLast(6).reversed(), dir)
        }

        Spacer(Modifier.height(10.dp))
        Text(
            text = "片段只保存在手机本地，7 天后自动清理 🔒",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun ReportStat(label: String, value: String, modifier: Modifier = Modifier) {
    // A tile with a muted label above a value in the primary color; the three tiles share the row
    // width equally through weight.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.05f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f), style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(3.dp))
        Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    }
}

/** 片段按小时分布，峰值高亮——一眼看出夜里啥时候最吵。 */
@Composable
private fun HourHistogram(segments: List<SleepSegment>) {
    // Counts clips per local start hour. hourOf returns 0 to 23, so every index fits the 24 slots.
    // Recomputed only when the segments list changes.
    val hours = remember(segments) {
        IntArray(24).also { counts -> segments.forEach { counts[hourOf(it.startMs)]++ } }
    }
    // Floored at 1 so the ratio below never divides by zero when there are no clips.
    val max = hours.max().coerceAtLeast(1)
    Canvas(modifier = Modifier.fillMaxWidth().height(52.dp)) {
        val barWidth = size.width / 24f
        hours.forEachIndexed { hour, count ->
            val h = if (count == 0) 3.dp.toPx() else (size.height - 6.dp.toPx()) * (count.toFloat() / max) + 4.dp.toPx()
            val color = when {
                count == 0 -> Color.White.copy(alpha = 0.08f)
                // Every hour equal to the maximum is highlighted, so tied peaks all get the
                // brighter color.
                count == max -> Color(0xFF9F7AEA)
                else -> Color(0xFF7C5CFF).copy(alpha = 0.65f)
            }
            // Each bar fills the middle 64% of its hour slot, leaving 18% on each side.
            drawRoundRect(
                color = color,
                topLeft = Offset(hour * barWidth + barWidth * 0.18f, size.height - h),
                size = Size(barWidth * 0.64f, h),
                cornerRadius = CornerRadius(6f, 6f),
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    // Each label starts at the left edge of its own hour's bar.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Offsets are maxWidth × hour / 24, so the four labels start at 0, a quarter, a half and
        // three quarters of the width.
        listOf(0, 6, 12, 18).forEach { hour ->
            Text(hourLabel(hour), modifier = Modifier.offset(x = maxWidth * hour / 24), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun SegmentList(list: List<SleepSegment>, dir: File) {
    // Holds the path of the clip now playing, or null. Each row compares its own file path against
    // it to pick its icon and its tap action.
    val playingPath = remember { mutableStateOf<String?>(null) }
    // One player for the whole list, kept across recompositions. The Unit-keyed effect releases it
    // once, when SegmentList leaves composition.
    val player = remember { MediaPlayer() }
    DisposableEffect(Unit) { onDispose { runCatching { player.release() } } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEach { segment ->
            val segFile = SleepMonitorStore.segmentFile(dir, segment)
            val isPlaying = playingPath.value == segFile.path
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.05f))
                    .clickable(enabled = segFile.exists()) {
                        // isPlaying is captured when the row is composed; tapping flips it by
                        // changing playingPath, which recomposes the rows.
                        if (isPlaying) {
                            // Stop then reset returns the player to its idle state so the next tap
                            // can load a new source. Errors are swallowed.
                            runCatching { player.stop(); player.reset() }
                            playingPath.value = null
                        } else {
                            runCatching {
                                // Reset comes first because it also stops a clip playing from
                                // another row; the player then loads this file, prepares it
                                // synchronously and starts.
                                player.reset()
                                player.setDataSource(segFile.path)
                                // Clears the marker when the clip ends so the row's icon goes back
                                // to play.
                                player.setOnCompletionListener { playingPath.value = null }
                                player.prepare()
                                player.start()
                                // Assigned last, so if any earlier step throws, this file is not
                                // marked as playing.
                                playingPath.value = segFile.path
                            }
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(timeLabel(segment.startMs), style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "${segment.kind.emoji} ${segment.kind.label}",
                            color = Color(0xFF9F7AEA),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    MiniEnvelope(segment)
                }
                Text(
                    text = "${segment.durationMs / 1000}″",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** 片段包络的缩略小条——不画成大波形，就是"这段大概响成啥样"的一眼印象。 */
@Composable
private fun MiniEnvelope(segment: SleepSegment) {
    // Splits the comma-separated string and drops tokens that are not integers. The result is
    // re-parsed only when the string changes.
    val env = remember(segment.env) { segment.env.split(",").mapNotNull { it.toIntOrNull() } }
    // Returns before the Canvas, so a segment with no parsable values reserves no 16 dp of space.
    if (env.isEmpty()) return
    Canvas(modifier = Modifier.fillMaxWidth().height(16.dp)) {
        // Each parsed value gets an equal slot, including the ones skipped below, so bars keep
        // their positions.
        val barWidth = size.width / env.size
        env.forEachIndexed { idx, db ->
            if (db <= 0) return@forEachIndexed
            // The height fraction is db / 99, with a floor of 0.08. Examples: 33 gives about 5.3
            // dp of the 16 dp height, and 4 is raised to the floor, about 1.3 dp.
            val h = size.height * (db / 99f).coerceAtLeast(0.08f)
            drawRoundRect(
                color = Color(0xFF7C5CFF).copy(alpha = 0.7f),
                topLeft = Offset(idx * barWidth + barWidth * 0.2f, size.height - h),
                size = Size(barWidth * 0.6f, h),
                cornerRadius = CornerRadius(4f, 4f),
            )
        }
    }
}

/**
 * If the permission is already held, the service starts directly; otherwise the request's result
 * is handled by the launcher callback in SleepMonitorCard.
 */
private fun startMonitoring(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        SleepMonitorService.start(context)
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Builds a fresh Calendar on each call, in the default time zone, and returns 0 to 23.
 */
private fun hourOf(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.HOUR_OF_DAY)

/**
 * A new formatter on each call, using 24-hour time in the default locale.
 */
private fun timeLabel(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * 0 maps to midnight, 1 to 5 to the early-morning form, 6 to 11 to the morning form and 12 to
 * noon. Later hours subtract 12, so 18 reads "下午6点" and 23 reads "下午11点".
 */
private fun hourLabel(hour: Int): String = when {
    hour == 0 -> "午夜"
    hour < 6 -> "凌晨${hour}点"
    hour < 12 -> "上午${hour}点"
    hour == 12 -> "中午"
    else -> "下午${hour - 12}点"
}

/**
 * Hours appear only when non-zero. Example: 125,000 ms shows "02:05", and 3,725,000 ms shows
 * "1:02:05".
 */
private fun formatElapsed(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * One minus total clip time over the session span, clamped to 0 to 1 and truncated to a whole
 * percent. Example: an 8-hour span of 28,800,000 ms with 144,000 ms of clips gives 0.995, shown as
 * "99%". Clip time that exceeds the span shows "0%".
 */
private fun quietRatio(session: SleepSession): String {
    val total = (session.endedAt - session.startedAt).coerceAtLeast(1L)
    val active = session.segments.sumOf { it.durationMs }
    val quiet = (1f - active.toFloat() / total).coerceIn(0f, 1f)
    return "${(quiet * 100).toInt()}%"
}
