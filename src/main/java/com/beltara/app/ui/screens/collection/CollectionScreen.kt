/*
 * Renders the detail page for one collection, a plan or an album, from a CollectionViewModel
 * obtained per collection key through the app container. The screen collects the view model's ui
 * flow and the player connection state, then switches on the detail UiState between loading, error
 * with retry through vm.refresh, and success. On success, a gradient header with continue and
 * cache-all actions sits above a lazy list. The list holds a title block, a header item and one
 * row per track. Whether the collection is an album comes only from dto.kind, and that flag picks
 * the wording throughout.
 */
package com.beltara.app.ui.screens.collection

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.EqualizerBars
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.TiledCoverArt
import com.beltara.app.ui.components.categoryIcon
import com.beltara.app.ui.theme.categoryColors
import com.beltara.app.util.UiState

/**
 * 系列详情（计划或一张专辑）：
 * 顶部渐变封面头图 + 续播/缓存入口，下方是带序号的曲目列表，计划可逐条标记完成。
 */
@Composable
fun CollectionScreen(
    collectionKey: String,
    onClose: () -> Unit,
    onPlay: () -> Unit = {},
) {
    val context = LocalContext.current
    // The application context is cast to BeltaraApp to reach the shared container, so the screen
    // must run inside that application class or the cast throws.
    val container = (context.applicationContext as BeltaraApp).container
    // The key includes collectionKey, so each collection gets its own view model in the current
    // owner's store. Without it, opening a second collection from the same owner would reuse the
    // first view model, which was built for the first key. The factory runs only when no instance
    // exists yet for that key.
    val vm: CollectionViewModel = viewModel(
        key = "collection-$collectionKey",
        factory = viewModelFactory { initializer { CollectionViewModel(container, collectionKey) } },
    )
    // The State object is kept alongside the delegated value because the State itself is handed to
    // each track row builder below.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val state by uiState
    // Player state is collected here and passed to every track row together with the ui state.
    val player = container.playerConnection.state.collectAsStateWithLifecycle()

    // Binding s lets each branch use the smart-cast subtype, such as s.message for errors and
    // s.data for success.
    when (val s = state.detail) {
        is UiState.Loading -> LoadingView(Modifier.fillMaxSize(), message = "正在打开这份计划…")
        is UiState.Error -> ErrorView(s.message, onRetry = vm::refresh, modifier = Modifier.fillMaxSize())
        is UiState.Success -> {
            val dto = s.data
            // Any kind other than "album", including an unexpected value, is treated as a plan.
            val isAlbum = dto.kind == "album"
            Column(Modifier.fillMaxSize()) {
                // Continue first asks the view model to play this dto and then calls onPlay, so
                // the caller's reaction comes after the play request. Cache hands every track to
                // the offline manager in a single call.
                CollectionHeader(
                    dto = dto, isAlbum = isAlbum, onClose = onClose,
                    onContinue = { vm.continuePlay(dto); onPlay() },
                    onCache = { container.offlineManager.enqueueAll(dto.tracks) },
                )
                // With no tracks, an empty message whose wording follows isAlbum replaces the
                // whole list, including the title block.
                if (dto.tracks.isEmpty()) {
                    EmptyView("这份${if (isAlbum) "专辑" else "计划"}还没有可播放的内容")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The title block is the first lazy item, so it scrolls away together with
                        // the tracks.
                        item {
                            Text(dto.title, style = MaterialTheme.typography.titleLarge)
                            Spacer(Modifier.height(2.dp))
                            // Minutes come from integer division of totalSec, so 3599 seconds
                            // shows as 59 minutes. Both wordings read trackCount from the dto
                            // rather than counting tracks.
                            Text(
                                if (isAlbum) "专辑 · ${dto.title} · 共 ${dto.trackCount} 夜 · ${dto.totalSec / 60} 分钟"
                                else "${dto.title}计划 · 每日更新 · ${dto.trackCount} 段",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            )
                        }
                        // CollectionHeaderItem returns a function that takes the item scope, and
                        // it is invoked at once with this scope.
                        item { CollectionHeaderItem(dto, isAlbum).invoke(this) }
                        // Rows are keyed by track id so they keep their state when the list
                        // changes. The ids must be unique, because Compose's lazy lists reject
                        // duplicate keys. i is 0-based and goes to playFrom unchanged; only the
                        // shown number adds 1.
                        itemsIndexed(dto.tracks, key = { _, t -> t.id }) { i, _ ->
                            IndexedItemContent(dto.tracks, dto, vm, onPlay, player, uiState).invoke(this, i)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the 240dp hero area. It layers a gradient from categoryColors and a tiled cover, puts a
 * back button at the top, and aligns the cover, titles, optional progress and two pill buttons to
 * the bottom.
 */
@Composable
private fun CollectionHeader(
    dto: CollectionDto,
    isAlbum: Boolean = false,
    onClose: () -> Unit,
    onContinue: () -> Unit,
    onCache: () -> Unit = {},
) {
    val colors = categoryColors(dto.gradient)
    // cached is local UI state only. It is remembered for this composition and resets when the
    // header leaves composition, whatever the offline manager holds.
    var cached by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(Brush.verticalGradient(colors)),
    ) {
        // 铺满头图的封面底纹
        TiledCoverArt(dto.gradient, Modifier.matchParentSize(), null)
        // statusBarsPadding keeps the back button clear of the status bar, since the header box
        // starts at the top edge of the screen.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(top = 6.dp),
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White) }
        // animateContentSize animates the column's height changes, such as the progress row
        // appearing once doneCount turns positive.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(20.dp)
                .animateContentSize(),
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                // This second TiledCoverArt is the rounded 84dp cover with the category icon, and
                // its variant is taken from the collection id.
                TiledCoverArt(
                    categoryKey = dto.gradient,
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(18.dp)),
                    vector = categoryIcon(dto.icon),
                    size = 36.dp,
                    variant = dto.id.toInt(),
                )
                // weight(1f) gives the titles the remaining width, so long text ellipsizes instead
                // of pushing the row wider.
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(dto.title, color = Color.White, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    Text(dto.subtitle, color = Color.White.copy(alpha = 0.82f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(14.dp))
            if (dto.doneCount > 0) {
                // 已有完成进度时显示进度条
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Progress is doneCount over trackCount and falls back to 0 when trackCount is
                    // zero. For example, 3 done of 12 gives 0.25.
                    LinearProgressIndicator(
                        progress = { if (dto.trackCount == 0) 0f else dto.doneCount.toFloat() / dto.trackCount },
                        modifier = Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.25f),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("已完成 ${dto.doneCount}/${dto.trackCount}", style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.9f))
                }
                Spacer(Modifier.height(10.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable(onClick = onContinue)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(4.dp))
                    // With progress, the label names the first undone position from
                    // firstUndoneLabel. Otherwise it shows the total count and whole minutes.
                    // Albums count nights (夜), while plans use 段 when resuming and 首 for a fresh
                    // run.
                    Text(
                        text = if (dto.doneCount > 0) "继续播放 · 第 ${firstUndoneLabel(dto)} ${if (isAlbum) "夜" else "段"}起"
                        else "连续播放 · ${dto.trackCount} ${if (isAlbum) "夜" else "首"} · 约 ${dto.totalSec / 60} 分钟",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The cache pill fires once: the click sets cached and calls onCache only while
                // cached is false, so repeated taps enqueue a single time per header composition.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (cached) Color(0xFF4DD6C4).copy(alpha = 0.9f) else Color.White.copy(alpha = 0.18f))
                        .clickable { if (!cached) { cached = true; onCache() } }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (cached) Icons.Filled.Check else Icons.Filled.Download,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Color.White,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(if (cached) "已加入缓存队列" else "缓存全部", color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** 第一段未完成的序号标签（全完成回到 1）。 */
private fun firstUndoneLabel(dto: CollectionDto): String {
    // Tracks are scanned in the dto's list order, and a track counts as done when its id is in
    // doneTrackIds. For ids [a, b, c] with only a done, idx is 1 and the label is "2". When all
    // are done, idx is -1 and the label falls back to "1".
    val idx = dto.tracks.indexOfFirst { it.id !in dto.doneTrackIds }
    return (if (idx >= 0) idx + 1 else 1).toString()
}

/**
 * Draws one track row: a 34dp badge showing the number or an equalizer, then the title and
 * subtitle, then a toggle or a play icon. index is displayed as given, with no offset added here.
 */
@Composable
internal fun NumberedTrackRow(
    index: Int,
    title: String,
    subtitle: String,
    isPlaying: Boolean,
    done: Boolean,
    showToggle: Boolean,
    onClick: () -> Unit,
    onToggleDone: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .background(
                    when {
                        // done is checked before isPlaying, so a finished track that is playing
                        // gets the done gradient while the equalizer still shows inside the badge.
                        done -> Brush.linearGradient(listOf(Color(0xFF43A06E), Color(0xFF5BC489)))
                        // The fallback branch is a two-stop gradient of a single colour, which
                        // gives a flat fill while every branch still yields a Brush.
                        isPlaying -> Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary),
                        )
                        else -> Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f),
                                MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f),
                            ),
                        )
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (isPlaying) EqualizerBars(active = true, modifier = Modifier.height(12.dp))
            else Text(index.toString(), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f))
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = when {
                    // For the title colour, isPlaying wins over done, which is the reverse of the
                    // badge order.
                    isPlaying -> MaterialTheme.colorScheme.primary
                    done -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f)
                    else -> MaterialTheme.colorScheme.onBackground
                },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                maxLines = 1,
            )
        }
        // Only plans get a tappable done toggle, and only for a signed-in user. Otherwise a static
        // play icon shows, and tapping the row still plays.
        if (showToggle) {
            // The icon shows Check when done and PlayArrow otherwise, but tapping it calls
            // onToggleDone rather than onClick.
            IconButton(onClick = onToggleDone, modifier = Modifier.size(32.dp)) {
                Icon(
                    if (done) Icons.Filled.Check else Icons.Filled.PlayArrow,
                    contentDescription = if (done) "标记未完成" else "标记完成",
                    modifier = Modifier.size(20.dp),
                    tint = if (done) Color(0xFF5BC489) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                )
            }
        } else {
            // This plain Icon has no click handler of its own, so taps on it reach the row's
            // clickable and start playback.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "播放",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
            )
        }
    }
}
