/*
 * Fetches a ranked list of tracks from the library repository and renders it as a scrolling screen
 * with a decorated header, one row per entry and a closing footer. HotListScreen runs the fetch in
 * a coroutine keyed on a reload counter, stores the outcome in a UiState, and derives the entry
 * list, the update date and a matching track list from it on every recomposition. The header and
 * the rows receive the same tracks list and onOpenPlayer callback. HotRankRow draws one entry, and
 * MovementBadge turns that entry's movement string and delta into a small coloured label.
 */
package com.beltara.app.ui.screens.hotlist

import androidx.compose.foundation.Canvas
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.HotListItemDto
import com.beltara.app.data.remote.HotListResponse
import com.beltara.app.ui.components.CoverArt
import com.beltara.app.ui.components.categoryIcon
import com.beltara.app.util.UiState
import com.beltara.app.util.formatSeconds

@Composable
fun HotListScreen(onClose: () -> Unit, onOpenPlayer: () -> Unit) {
    // This assumes the application object is BeltaraApp; any other application class fails this
    // cast.
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    val view = LocalView.current
    // Held with remember rather than rememberSaveable, so a recreated composition starts from
    // Loading again and the effect below fetches anew.
    val hotState = remember { mutableStateOf<UiState<HotListResponse>>(UiState.Loading) }
    // Bumping this counter is the only retry path: it changes the LaunchedEffect key, which
    // cancels any running fetch and starts a fresh one.
    val reloadKey = remember { mutableIntStateOf(0) }

    LaunchedEffect(reloadKey.intValue) {
        // Resetting to Loading first makes a retry show the spinner again instead of leaving the
        // old error on screen until the new result arrives.
        hotState.value = UiState.Loading
        // The repository call is folded like a Kotlin Result; a failure without a message falls
        // back to the fixed text, so an Error state always carries a non-null string.
        hotState.value = container.libraryRepo.hotList(20).fold(
            onSuccess = { UiState.Success(it) },
            onFailure = { UiState.Error(it.message ?: "加载失败") }
        )
    }

    // While loading or after an error these derive an empty list and an empty date, so the header
    // still renders with nothing to show.
    val items = (hotState.value as? UiState.Success)?.data?.items.orEmpty()
    val date = (hotState.value as? UiState.Success)?.data?.date ?: ""
    // Built from items in the same order, so index n in tracks is the track of entry n.
    val tracks = items.map { it.track }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The header is emitted first in every state, above the spinner, the error or the
            // list.
            item(key = "header", content = HotListHeaderItem(date, items, onClose, view, container, tracks, onOpenPlayer))
            when (val s = hotState.value) {
                is UiState.Loading -> item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(8.dp))
                        Text("热听榜加载中...", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f))
                    }
                }
                is UiState.Error -> item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("📭", style = MaterialTheme.typography.displayLarge)
                        Text(s.message, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.32f))
                        // Incrementing reloadKey restarts the LaunchedEffect above, which goes
                        // back through Loading.
                        TextButton(onClick = { reloadKey.intValue++ }) {
                            Text("重试", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
                is UiState.Success -> {
                    // This checks the same list that items was derived from, so an empty
                    // successful response shows the placeholder and no footer.
                    if (s.data.items.isEmpty()) item {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text("📭", style = MaterialTheme.typography.displayLarge)
                            Text("暂无内容", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f))
                            Text("后台生成 AI 歌曲后将自动更新热听榜待秀", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.32f))
                        }
                    }
                    else {
                        // One entry is emitted per element of items; the lambda passed for keys
                        // reads each entry's track id.
                        items(
                            items.size,
                            key = HotListItemKeyLambda({ _, item -> item.track.id }, items),
                            contentType = HotListItemTypeLambda(items),
                            itemContent = HotListItemContent(items, container, tracks, onOpenPlayer),
                        )
                        // The footer is emitted only when at least one row was emitted above it.
                        item(key = "footer") {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(24.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Box(Modifier.width(48.dp).height(1.dp).background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f)))
                                Text("  热度每天更新  ", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f))
                                Box(Modifier.width(48.dp).height(1.dp).background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f)))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the gradient banner with the back button, title, update date and a pill that starts
 * playback; count decides whether that pill reacts to taps.
 */
@Composable
internal fun HotListHeader(date: String, count: Int, onClose: () -> Unit, onOpenPlayer: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFF4A1D33), Color(0xFF2B1A3E))))
    ) {
        // Declared before the Column inside the same Box, so the sparkles and glow are drawn
        // behind the text and buttons, and matchParentSize stretches them over the full header
        // height.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Sparkles at fixed pseudo-random positions, sizes and alphas
            for (i in 0 until 22) {
                // Integer arithmetic gives a value from 0 to 999, which becomes a fraction of the
                // canvas size; for i = 0, 3 × 3007 = 9021, 9021 % 1000 = 21, so x = 0.021 × width.
                val x = (i + 3) * 3007 % 1000 / 1000f * size.width
                val y = (i + 7) * 1649 % 1000 / 1000f * size.height
                // r ranges from 1.2 to 3.18 before the 1.7 scale; for i = 0, 97 % 10 = 7 gives 0.7
                // × 2.2 + 1.2 = 2.74, drawn with radius about 4.66.
                val r = (i * 13 + 97) % 10 / 10f * 2.2f + 1.2f
                // alpha ranges from 0.1 to 0.37; for i = 0 it is 0.7 × 0.3 + 0.1 = 0.31.
                val alpha = (i * 29 + 97) % 10 / 10f * 0.3f + 0.1f
                drawCircle(
                    color = Color.White.copy(alpha = alpha),
                    radius = r * 1.7f,
                    center = Offset(x, y)
                )
            }
            // A soft glow near the top-right corner whose size follows the width; on a 400 px wide
            // header it is centred at x = 328 with radius 120.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFFFB37A).copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(size.width * 0.82f, size.height * 0.16f),
                    radius = size.width * 0.30f
                ),
                radius = size.width * 0.30f,
                center = Offset(size.width * 0.82f, size.height * 0.16f)
            )
        }
        // statusBarsPadding keeps the back button and title below the system status bar while the
        // gradient behind them still reaches the top edge.
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.14f))
                        .border(1.dp, Color.White.copy(alpha = 0.20f), CircleShape)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", modifier = Modifier.size(24.dp), tint = Color.White) }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text("🔥", style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.width(8.dp))
                Text("热听榜", style = MaterialTheme.typography.headlineMedium, color = Color.White)
                Spacer(Modifier.width(10.dp))
                // A blank date, which is what the screen passes while loading or after an error,
                // switches to the fixed fallback label.
                Text(if (date.isNotBlank()) "$date 更新" else "每天更新", style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.66f), modifier = Modifier.padding(bottom = 3.dp))
            }
            Spacer(Modifier.height(4.dp))
            Text("大家都在听的声音 · 按热度排一排，升了降了都看得见", style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.72f))
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = 0.94f))
                    .clickable(enabled = count > 0, onClick = onOpenPlayer)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp), tint = Color(0xFFB3435B))
                Spacer(Modifier.width(6.dp))
                Text(if (count > 0) "连播全部" else "暂无内容", color = Color(0xFFB3435B), style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Renders one ranked entry. The rank colour depends only on hot.rank, while the background,
 * padding, cover size and text styles depend on isTop3, which the caller sets independently.
 */
@Composable
internal fun HotRankRow(
    hot: HotListItemDto,
    isTop3: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val rankColor = when (hot.rank) {
        1 -> Color(0xFFFFC94D)
        2 -> Color(0xFFC9D3E4)
        3 -> Color(0xFFE8A23D)
        else -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.40f)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (isTop3) MaterialTheme.colorScheme.surface.copy(alpha = 0.8f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = if (isTop3) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 34 dp slot keeps every cover and title at the same horizontal offset, whether
        // the rank has one digit or two.
        Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
            Text(hot.rank.toString(), style = if (isTop3) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium, color = rankColor)
        }
        // Top-three rows use a 50 dp cover with a 20 dp category icon; other rows use 44 dp and 18
        // dp.
        CoverArt(hot.track, Modifier.size(if (isTop3) 50.dp else 44.dp).clip(RoundedCornerShape(12.dp)), categoryIcon(hot.track.categoryKey), if (isTop3) 20.dp else 18.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(hot.track.title, style = if (isTop3) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null category name, so that row shows only the play count and
            // the formatted duration, still joined by " · ".
            Text(listOfNotNull(hot.track.categoryName, "${hot.track.playCount} 次聆听", formatSeconds(hot.track.durationSec)).joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        MovementBadge(hot.movement, hot.delta)
    }
}

/**
 * The movement comparison is case-sensitive, so "Up" or "UP" also falls through to the new-entry
 * label; for "up" with delta 3 the text is "↑3", and a null delta leaves the arrow alone, as in
 * "↓".
 */
@Composable
private fun MovementBadge(movement: String, delta: Int?) {
    // Any movement other than up/down/same is shown as a new entry
    val (text, color, bg) = when (movement) {
        "up" -> Triple("↑${delta ?: ""}", Color(0xFFFF8A7A), Color(0xFFFF8A7A).copy(alpha = 0.14f))
        "down" -> Triple("↓${delta ?: ""}", Color(0xFF8FB6C9), Color(0xFF8FB6C9).copy(alpha = 0.14f))
        "same" -> Triple("—", Color.White.copy(alpha = 0.45f), Color.Transparent)
        else -> Triple("新晋", Color(0xFFFFD9A0), Color(0xFFFFD9A0).copy(alpha = 0.16f))
    }
    // The badge sits after the weighted text column, so it keeps its natural width and long titles
    // are ellipsized instead of pushing it off the row.
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg).padding(horizontal = 7.dp, vertical = 3.dp)) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = color)
    }
}
