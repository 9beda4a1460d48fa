package com.beltara.app.ui.screens.discover

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.beltara.app.alarm.WakeAlarmScheduler
import com.beltara.app.alarm.soundLabelOf
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.RecommendItemDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.player.RoutineEngine
import com.beltara.app.ui.components.CoverArt
import com.beltara.app.ui.components.TiledCoverArt
import com.beltara.app.ui.components.categoryIcon
import com.beltara.app.ui.theme.AsmrColors
import com.beltara.app.ui.theme.BrainwaveColors
import com.beltara.app.ui.theme.MeditationColors
import com.beltara.app.ui.theme.MusicColors
import com.beltara.app.ui.theme.SleepColors
import com.beltara.app.ui.theme.StoryColors
import com.beltara.app.ui.theme.categoryColors
import com.beltara.app.util.formatSeconds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 分类 key → 中文名（与 ui/theme/Color.kt 的注释一致）；未知 key 原样返回。 */
fun categoryNameOf(key: String): String = when (key) {
    "sleep" -> "睡眠"
    "whitenoise" -> "白噪音"
    "nature" -> "自然"
    "meditation" -> "冥想"
    "music" -> "音乐"
    "story" -> "故事"
    "asmr" -> "ASMR"
    "focus" -> "专注"
    "brainwave" -> "脑波"
    else -> key
}

/** 推荐区副标题：按服务端返回的时段。 */
internal fun recommendSubtitle(daypart: String): String = when (daypart) {
    "morning" -> "清晨，用一段自然声醒来"
    "daytime" -> "白天，来点专注与放松"
    "evening" -> "傍晚，慢慢把节奏放下来"
    "night" -> "夜深了，这些声音陪你入睡"
    else -> "根据你的收听习惯挑选"
}

/** 剩余秒数 → mm:ss。 */
internal fun formatMindRemain(sec: Int): String = formatSeconds(sec)

/** 下次响铃的日期，如 "6月3日 星期二"。 */
internal fun wakeNextPreview(repeat: String, hour: Int, minute: Int): String =
    WakeAlarmScheduler.nextTriggerMillis(repeat, hour, minute)
        ?.let { SimpleDateFormat("M月d日 EEEE", Locale.CHINESE).format(Date(it)) }.orEmpty()

/** 铃声 key → 名称（同响铃页）。 */
internal fun wakeSoundLabel(key: String): String = soundLabelOf(key)

// 通用渐变入口条：图标、标题、副标题、右箭头
@Composable
private fun GradientBanner(title: String, subtitle: String, icon: ImageVector, colors: List<Color>, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.horizontalGradient(colors))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Color.White.copy(alpha = 0.8f))
    }
}

@Composable
internal fun SearchPill(onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
        Spacer(Modifier.width(8.dp))
        Text("搜索声音、故事、冥想", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun CheckinStrip(checkedToday: Boolean, streak: Int, onClick: () -> Unit) = GradientBanner(
    title = if (checkedToday) "今日已打卡" else "睡眠打卡",
    subtitle = if (streak > 0) "已连续打卡 $streak 天" else "记录今晚的睡眠，养成好习惯",
    icon = Icons.Filled.Bedtime,
    colors = SleepColors,
    onClick = onClick,
)

@Composable
internal fun RadioBanner(onClick: () -> Unit) =
    GradientBanner("AI 电台", "按场景连播，一直听到睡着", Icons.Filled.Radio, MusicColors, onClick)

@Composable
internal fun BrainWaveBanner(onClick: () -> Unit) =
    GradientBanner("脑波助眠", "双耳节拍，戴上耳机更好", Icons.Filled.GraphicEq, BrainwaveColors, onClick)

@Composable
internal fun HotListBanner(onClick: () -> Unit) =
    GradientBanner("今日热榜", "大家今晚都在听什么", Icons.Filled.Whatshot, AsmrColors, onClick)

@Composable
internal fun GoodnightWallBanner(onClick: () -> Unit) =
    GradientBanner("晚安墙", "写一句晚安，给今晚的陌生人", Icons.Filled.Favorite, StoryColors, onClick)

/** 例程入口：空闲时是介绍，进行中显示当前步骤（呼吸步骤另附剩余时间）。 */
@Composable
internal fun RoutineEntryCard(
    phase: RoutineEngine.Phase,
    title: String,
    currentStepLabel: String,
    stepRemainSec: Int,
    onOpen: () -> Unit,
) {
    val idle = phase == RoutineEngine.Phase.IDLE
    val subtitle = when {
        idle -> "呼吸、白噪音、入睡，一步步慢下来"
        stepRemainSec >= 0 -> "$currentStepLabel · 剩 ${formatMindRemain(stepRemainSec)}"
        else -> "进行中 · $currentStepLabel"
    }
    GradientBanner(if (idle) "睡前仪式" else title, subtitle, Icons.Filled.Spa, MeditationColors, onOpen)
}

/** 每日一句：日期、语录与当天的曲目；点按播放。 */
@Composable
internal fun DailyInspireCard(date: String, weekday: String, quoteText: String, quoteTheme: String, track: TrackDto?, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(categoryColors(track?.categoryKey ?: "sleep")))
            .clickable(onClick = onClick)
            .padding(18.dp),
    ) {
        Text("$date · $weekday", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        Text(quoteText, color = Color.White, style = MaterialTheme.typography.titleMedium)
        if (quoteTheme.isNotBlank()) {
            Text("— $quoteTheme", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
        if (track != null) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PlayCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text("今日推荐 · ${track.title}", color = Color.White, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
internal fun RecommendCard(item: RecommendItemDto, onClick: () -> Unit) {
    Column(Modifier.width(128.dp).clickable(onClick = onClick)) {
        CoverArt(item.track, Modifier.size(128.dp).clip(RoundedCornerShape(14.dp)), vector = categoryIcon(item.track.categoryKey))
        Spacer(Modifier.height(6.dp))
        Text(item.track.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.reason, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 身心时刻的小卡片；进行中的卡片加白色描边。 */
@Composable
internal fun MindCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    gradient: List<Color>,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier
            .clip(shape)
            .background(Brush.linearGradient(gradient))
            .then(if (active) Modifier.border(2.dp, Color.White.copy(alpha = 0.8f), shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
        Spacer(Modifier.height(10.dp))
        Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun WakeEntryCard(enabled: Boolean, timeText: String, nextText: String, soundLabel: String, rampSec: Int, onClick: () -> Unit) {
    val dim = if (enabled) 1f else 0.5f
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Alarm, contentDescription = null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = dim))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("起床唤醒", style = MaterialTheme.typography.titleSmall)
            Text(
                if (enabled) "$nextText · $soundLabel · ${if (rampSec > 0) "渐强 $rampSec 秒" else "立即"}" else "未开启 · 用轻柔的声音叫醒你",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(timeText, color = MaterialTheme.colorScheme.onBackground.copy(alpha = dim), style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun MusicChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, shape = RoundedCornerShape(999.dp))
}

// 合集/课程卡：封面（右下角播放）、标题、一行信息
@Composable
private fun PlanCard(col: CollectionDto, meta: String, onOpen: () -> Unit, onPlay: () -> Unit) {
    Column(
        Modifier
            .width(160.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onOpen),
    ) {
        Box(Modifier.fillMaxWidth().height(96.dp)) {
            TiledCoverArt(col.gradient, Modifier.matchParentSize(), vector = categoryIcon(col.icon), size = 36.dp, variant = col.id.toInt())
            Icon(
                Icons.Filled.PlayCircle,
                contentDescription = "播放",
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp).size(30.dp).clickable(onClick = onPlay),
                tint = Color.White,
            )
        }
        Column(Modifier.padding(10.dp)) {
            Text(col.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(meta, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

@Composable
internal fun CollectionCard(col: CollectionDto, onOpen: () -> Unit, onPlay: () -> Unit) =
    PlanCard(col, "${col.trackCount} 首 · 约 ${col.totalSec / 60} 分钟", onOpen, onPlay)

@Composable
internal fun CourseCard(col: CollectionDto, onOpen: () -> Unit, onPlay: () -> Unit) =
    PlanCard(col, if (col.doneCount > 0) "已学 ${col.doneCount}/${col.trackCount} 天" else "${col.trackCount} 天课程", onOpen, onPlay)

/** 骨架占位块；[shimmerBrush] 给出流动的高光。 */
@Composable
internal fun SkeletonBlock(height: Dp, shape: Shape, brush: Brush, modifier: Modifier = Modifier) {
    Box(modifier.testTag("skeleton").height(height).clip(shape).background(brush))
}

@Composable
internal fun shimmerBrush(): Brush {
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -400f,
        targetValue = 1400f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "shimmerX",
    )
    return Brush.linearGradient(
        listOf(Color.White.copy(alpha = 0.05f), Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.05f)),
        start = Offset(x, 0f),
        end = Offset(x + 400f, 0f),
    )
}
