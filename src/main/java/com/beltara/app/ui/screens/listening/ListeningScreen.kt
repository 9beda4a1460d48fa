/*
 * Builds the listening-report screen in Jetpack Compose. ListeningScreen reads the session token
 * and the view model's stats state, and shows the stats as a scrolling list of cards only once the
 * token is present and non-blank. The cards are separate composables fed from one stats object: a
 * gradient summary card with a share action, a seven-day bar chart, a four-slot time-of-day split,
 * a top-five category bar list, and a row layout for ranked tracks. prettyMinutes is the shared
 * formatter that turns second counts into minute or hour-and-minute text. The chart, time-of-day
 * and category cards scale against a maximum or total floored at 1, so empty or all-zero data
 * draws without dividing by zero.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.DayPartsDto
import com.beltara.app.data.remote.ListenCategoryDto
import com.beltara.app.data.remote.ListenDayDto
import com.beltara.app.data.remote.ListeningStatsDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.LoginRequiredView
import com.beltara.app.ui.components.TiledCoverArt
import com.beltara.app.ui.components.categoryIcon
import com.beltara.app.util.UiState
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Truncates to whole minutes first, so anything under 60 seconds reads as 0 minutes. From 60
 * minutes up it splits into hours and leftover minutes. For example, 3725 s → 62 min → "1 小时 2
 * 分钟", while 3599 s → 59 min → "59 分钟".
 */
internal fun prettyMinutes(sec: Int): String {
    val m = sec / 60
    return when {
        m < 60   -> "$m 分钟"
        else     -> "${m / 60} 小时 ${m % 60} 分钟"
    }
}

@Composable
fun ListeningScreen(
    onClose: () -> Unit,
    onPlayTrack: () -> Unit = {},
    onLogin: () -> Unit = {},
) {
    // The cast throws if the application class is not BeltaraApp.
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    // viewModel with an initializer creates the view model once per owner and hands it the app
    // container; later recompositions get the same instance back.
    val vm: ListeningViewModel = viewModel { ListeningViewModel(container) }
    // Collects the view model's UI state only while the lifecycle is at least started; state.stats
    // then picks which branch renders below.
    val state by vm.ui.collectAsStateWithLifecycle()
    // A stored null (signed out) reads as "", so null is left to mean "not read yet".
    val tokenState by remember { container.settings.token.map { it.orEmpty() } }.collectAsStateWithLifecycle(initialValue = null)

    // statusBarsPadding keeps the top bar clear of the status bar; every later section stacks in
    // this single column.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // 顶部栏：返回 + 标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back always closes the screen through the caller's callback, whatever state the
            // content is in.
            IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("聆听报告", style = MaterialTheme.typography.titleLarge)
        }

        // The state starts at null, so null means "not read yet" and shows a spinner. A blank
        // token means logged out. Column is inline, so these returns leave ListeningScreen. The
        // top bar above them is already emitted, so the back button stays on every branch.
        if (tokenState == null) return LoadingView(modifier = Modifier.fillMaxSize())
        // Choosing login from this view calls onClose before onLogin, so this screen is closed
        // first.
        if (tokenState!!.isBlank()) {
            LoginRequiredView(
                onLogin = { onClose(); onLogin() },
                hint = "登录后生成你的专属聆听报告",
            )
            return
        }

        // Only reached with a non-blank token. Loading and Error fill the space under the top bar,
        // and Error's retry calls vm.refresh.
        when (val s = state.stats) {
            is UiState.Loading -> LoadingView(modifier = Modifier.fillMaxSize(), message = "正在整理你的声音时光…")
            is UiState.Error   -> ErrorView(message = s.message, onRetry = vm::refresh, modifier = Modifier.fillMaxSize())
            is UiState.Success -> {
                val d = s.data
                // contentPadding has no top inset, so the first card sits right under the top bar;
                // spacedBy puts 14dp between every pair of items, the trailing spacer included.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Each entry builds a content lambda from the stats through its ...Item helper
                    // and runs it with this item scope as receiver.
                    item { HeaderCardItem(d)(this) }
                    item { WeekCardItem(d)(this) }
                    item { DayPartCardItem(d)(this) }
                    // The category and top-track sections are left out entirely when their lists
                    // are empty, so no empty card is shown.
                    if (d.categories.isNotEmpty()) {
                        item { CategoryCardItem(d)(this) }
                    }
                    if (d.topTracks.isNotEmpty()) {
                        // This is the only item given the view model and onPlayTrack.
                        item { TopTracksItem(d, vm, onPlayTrack)(this) }
                    }
                    // Adds 24dp after the last card, on top of the list's 24dp bottom padding and
                    // the 14dp item gap.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

// ──────────────────────────────────────────────
//  模块：核心时光卡（rich gradient）
// ──────────────────────────────────────────────

@Composable
internal fun HeaderCard(stats: ListeningStatsDto, days: List<ListenDayDto>) {
    // clip comes before background so the gradient follows the 26dp corners; padding comes last so
    // it insets the content, not the gradient.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF2B2464), Color(0xFF5B4A9E), Color(0xFF7C5CFF)),
                ),
            )
            .padding(22.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎧", fontSize = 15.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                "本周声音时光",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelMedium,
            )
            // weight(1f) takes the spare width, pushing the streak badge and share button to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            // A streak of zero or less hides the badge completely.
            if (stats.listenStreak > 0) {
                Text(
                    "连续 ${stats.listenStreak} 天",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFE8C476).copy(alpha = 0.14f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color(0xFFE8C476),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The scope belongs to this composition, so a share still running is cancelled when
            // the card leaves composition.
            val scope = rememberCoroutineScope()
            val ctx = LocalContext.current
            // HeaderCardShare is built from the days, the context and the stats, and its result is
            // invoked inside the launched coroutine rather than directly in the click handler.
            IconButton(onClick = { scope.launch { HeaderCardShare(days, ctx, stats)() } }) {
                Icon(Icons.Filled.Share, contentDescription = "分享", tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The headline figure is this week's seconds, not the all-time total that the pills
            // show below.
            Text(
                prettyMinutes(stats.weekSec),
                color = Color.White,
                style = MaterialTheme.typography.displaySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stats.comment,
            color = Color.White.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(end = 8.dp),
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HeaderPill("累计 ${stats.totalCount} 次")
            HeaderPill("共 ${prettyMinutes(stats.totalSec)}")
        }
    }
}

@Composable
private fun HeaderPill(text: String) {
    // A 999dp corner radius is more than half of any pill height, and Compose scales oversized
    // corners down, so the shape becomes a full capsule.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.15f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

// ──────────────────────────────────────────────
//  模块：本周柱状
// ──────────────────────────────────────────────

@Composable
internal fun WeekCard(days: List<ListenDayDto>, totalSec: Int) {
    // 缩放基准：按分钟数（sec / 60）取最大值
    val maxMin = days.maxOfOrNull { it.sec / 60 }?.coerceAtLeast(1) ?: 1
    val totalLabel = prettyMinutes(totalSec)
    // 空列表时 label 为空串
    val lastLabel = days.lastOrNull()?.label.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("最近 7 天", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text(
                "共 $totalLabel",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "柱子越高，那天陪伴你的声音越多",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(16.dp))
        // The bar box is height - 10dp = 62dp and holds the minute label, a 3dp spacer and the
        // bar. Bars scale into height - 26dp = 46dp, which leaves 16dp for the label.
        val height = 72.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Days are drawn left to right in list order, each column taking an equal share of the
            // width; the last entry is treated as today.
            days.forEachIndexed { idx, d ->
                val mins = d.sec / 60
                val isToday = idx == days.lastIndex
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Bottom alignment inside a fixed-height box keeps every bar on the same
                    // baseline, whether or not it has a label.
                    Box(modifier = Modifier.height(height - 10.dp), contentAlignment = Alignment.BottomCenter) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Days under one minute get no label, since sec / 60 truncates them to
                            // 0.
                            if (mins > 0) {
                                Text(
                                    "${mins}′",
                                    color = if (isToday) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                Spacer(Modifier.height(3.dp))
                            }
                            // With maxMin 90, a 30-minute day gets 46dp × 30/90 ≈ 15.3dp. A
                            // 1-minute day would get about 0.5dp and is raised to the 8dp floor. A
                            // zero day gets a 5dp stub, shorter than any real bar.
                            val barH = if (mins > 0) (((height - 26.dp) * (mins.toFloat() / maxMin)).coerceAtLeast(8.dp)) else 5.dp
                            // Zero days use a two-stop gradient of one colour, which draws as a
                            // flat faint tint, so both branches yield a Brush for background.
                            val fillBrush = if (mins > 0) Brush.verticalGradient(
                                listOf(Color(0xFF5B4A9E), Color(0xFF9F7AEA)),
                            ) else Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f),
                                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f),
                                ),
                            )
                            // clip precedes background so the fill is rounded, and the border
                            // repeats the same 6dp shape so its outline matches.
                            val barModifier = Modifier
                                .height(barH)
                                .fillMaxWidth(0.5f)
                                .clip(RoundedCornerShape(6.dp))
                                .background(fillBrush)
                                .let { if (isToday && mins > 0)
                                    // Only today's bar gets the outline, and only when today has
                                    // at least one minute.
                                    it.border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                                else it }
                            Box(modifier = barModifier)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Labels drop a leading 周, so 周三 shows as 三; labels without that prefix are
                    // shown unchanged.
                    Text(
                        d.label.removePrefix("周"),
                        color = if (isToday) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "最后一天是今天（$lastLabel）",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// ──────────────────────────────────────────────
//  模块：时段偏好
// ──────────────────────────────────────────────

@Composable
internal fun DayPartCard(dayParts: DayPartsDto) {
    // This fixed order sets both the display order and which slot wins a tie for most frequent.
    // Each DayPart pairs an emoji, a label, an hour-range text, the matching count from dayParts
    // and a two-colour gradient.
    val parts = listOf(
        DayPart("🌅", "清晨", "5 - 8 点", dayParts.morning, listOf(Color(0xFF6B4A8E), Color(0xFFD9906C))),
        DayPart("☀️", "白天", "8 - 18 点", dayParts.daytime, listOf(Color(0xFF1E293B), Color(0xFF6E8BAA))),
        DayPart("🌆", "傍晚", "18 - 23 点", dayParts.evening, listOf(Color(0xFF4C2A85), Color(0xFF9F7AEA))),
        DayPart("🌙", "深夜", "23 - 5 点", dayParts.night, listOf(Color(0xFF1B2440), Color(0xFF5B6BAA))),
    )
    // Floored at 1 so an all-zero week shows 0% in every slot instead of dividing by zero.
    val total = parts.sumOf { it.count }.coerceAtLeast(1)
    // maxByOrNull keeps the first of equal maxima, so a tie goes to the earlier slot in the list
    // above.
    val top = parts.maxByOrNull { it.count }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
    ) {
        Text("你常在什么时候听", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // With every count at zero, the top slot's count is 0, so the empty-data hint is shown
        // instead.
        Text(
            if (top != null && top.count > 0) "${top.label}是你最常打开声梦的时刻"
            else "还没有数据，先去听一个声音吧",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Percentages are rounded one by one and need not sum to 100. Counts 3, 5, 2, 0 give
            // 30, 50, 20, 0, while 1, 1, 1, 0 give 33, 33, 33, 0.
            parts.forEach { p ->
                val pct = (p.count * 100f / total).roundToInt()
                // weight(1f) makes all four tiles equal in width, and each tile paints its own
                // vertical gradient.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.verticalGradient(p.colors))
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(p.emoji, fontSize = 17.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        p.label,
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        "$pct%",
                        color = Color.White.copy(alpha = 0.82f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

// ──────────────────────────────────────────────
//  模块：分类偏好（横向条）
// ──────────────────────────────────────────────

@Composable
internal fun CategoryCard(categories: List<ListenCategoryDto>) {
    // The largest count, floored at 1, is the full-width reference for the bars; an empty list
    // falls back to 1.
    val maxC = categories.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
    ) {
        Text("你的口味分布", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "最近 7 天听得最多的分类",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(14.dp))
        // No sorting happens here; the first five entries are drawn in the order they arrive.
        categories.take(5).forEach { cat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    categoryIcon(cat.key),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                )
                Spacer(Modifier.width(8.dp))
                // The fixed 72dp name width, with ellipsis, keeps every bar starting at the same
                // horizontal position.
                Text(
                    cat.name,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.width(72.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // The outer box is the faint full-length track, and the inner box fills the
                // fraction count / maxC of it.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Example: with counts 8 and 4, maxC is 8, so the bars fill 100% and 50% of
                    // the track.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(cat.count.toFloat() / maxC)
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFF9F7AEA)))),
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "${cat.count} 次",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This spacer follows every row, the last one included.
            Spacer(Modifier.height(10.dp))
        }
    }
}

// ──────────────────────────────────────────────
//  模块：最爱声音行
// ──────────────────────────────────────────────

@Composable
internal fun TopTrackRow(
    rank: Int,
    playCount: Int,
    title: String,
    subtitle: String,
    cover: String?,
    coverSeed: Int,
    onClick: () -> Unit,
) {
    // clip before clickable keeps the press ripple inside the rounded corners. padding after
    // clickable keeps the padded edge tappable. A tap anywhere on the row triggers onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ranks 1 to 3 are drawn in gold and later ranks are faded; the fixed 26dp width keeps the
        // covers aligned across rows.
        Text(
            rank.toString(),
            modifier = Modifier.width(26.dp),
            color = if (rank <= 3) Color(0xFFE8C476) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            style = MaterialTheme.typography.titleMedium,
        )
        // The 46dp cover is clipped to 13dp corners by the modifier passed in, and coverSeed goes
        // through as the variant.
        TiledCoverArt(
            cover,
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(13.dp)),
            null,
            variant = coverSeed,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title column the leftover width, so a long title ellipsizes instead
        // of pushing the play count off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            "听过 $playCount 次",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.width(8.dp))
        // The primary colour is read once and used for both the 16% circle and the icon tint.
        val pc = MaterialTheme.colorScheme.primary
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(pc.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The play icon has no click handler of its own, so a tap on it reaches the row's
            // onClick.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "播放",
                tint = pc,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}
