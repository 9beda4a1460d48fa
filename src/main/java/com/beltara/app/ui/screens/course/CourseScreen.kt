/*
 * Shows one meditation course by getting a CollectionViewModel for the given key, reading its ui
 * flow, and switching on the detail UiState between loading, error and content views. On success
 * it stacks a gradient header, holding a progress ring and a start or continue button, above a
 * lazy list. The list holds a description item, one entry per track and, when every day is
 * finished, a completion banner. Progress comes from the CollectionDto fields doneCount,
 * trackCount and doneTrackIds, and the signed-in flag in the same ui state decides whether it is
 * shown. DayRow draws a single day entry, with today, done and toggle variants.
 */
package com.beltara.app.ui.screens.course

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.EqualizerBars
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.TiledCoverArt
import com.beltara.app.ui.components.pressScaleClickable
import com.beltara.app.ui.screens.collection.CollectionViewModel
import com.beltara.app.ui.theme.categoryColors
import com.beltara.app.util.UiState

/**
 * 冥想课程页：渐变头部（返回、进度环、开始/继续）+ 天数列表（当前天高亮、已完成打勾）。
 */
@Composable
fun CourseScreen(
    courseKey: String,
    onClose: () -> Unit,
    onContinue: () -> Unit = {},
) {
    // The cast requires the application object to be BeltaraApp; its container supplies both the
    // view model's dependencies and the player connection.
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    // Keying by course gives each course key its own view model in the store; without the key,
    // opening a second course from the same owner would return the first course's instance.
    val vm: CollectionViewModel = viewModel(key = "collection-$courseKey") { CollectionViewModel(container, courseKey) }
    // The State object itself is kept so it can be handed to every track row, while the delegated
    // value below is read here for the header and banner.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val state by uiState
    val playerState by container.playerConnection.state
        .collectAsStateWithLifecycle()

    // Copied into a local val so the when branches can smart-cast it to Loading, Error or Success.
    val detail = state.detail
    when (detail) {
        is UiState.Loading -> LoadingView(Modifier.fillMaxSize(), "正在打开这门课程…")
        is UiState.Error -> ErrorView(detail.message, vm::refresh, Modifier.fillMaxSize())
        is UiState.Success -> {
            val col = detail.data
            Column(Modifier.fillMaxSize()) {
                // The start button first asks the view model to continue playback of this course,
                // then runs onContinue, so the caller's action comes after the play request.
                CourseHeader(col = col, loggedIn = state.loggedIn, onBack = onClose, onStart = { vm.continuePlay(col); onContinue() })
                // An empty track list replaces the whole list, description included, with an
                // empty-state message.
                if (col.tracks.isEmpty()) {
                    EmptyView("这门课的内容还在准备中，稍后再来看看")
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The description is the first list item, so it scrolls away with the days
                        // rather than staying pinned.
                        item { CourseScreenDescriptionItem(col) }
                        // Track ids are the item keys, so rows keep their identity when the list
                        // changes; each row receives the full track list, its index and the shared
                        // ui State.
                        itemsIndexed(col.tracks, key = { _, t -> t.id }) { index, _ ->
                            CourseScreenItemContent(col.tracks, index, col, vm, onContinue, uiState)
                        }
                        // The banner needs a signed-in user, a non-empty course and doneCount at
                        // least trackCount: 7 of 7 shows it, 0 of 0 does not.
                        if (state.loggedIn && col.doneCount >= col.trackCount && col.trackCount > 0) {
                            item {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.10f))
                                        .padding(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "这门课你已经全部完成，下次想再听一轮可以去「回顾」",
                                        color = MaterialTheme.colorScheme.tertiary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                        }
                    }
                }
            }

        }
    }
}

@Composable
private fun CourseHeader(col: CollectionDto, loggedIn: Boolean, onBack: () -> Unit, onStart: () -> Unit) {
    // The gradient key is turned into a color list for the background, and the same key drives the
    // tiled cover art drawn over it.
    val gradColors = categoryColors(col.gradient)
    Box(
        Modifier
            .fillMaxWidth()
            .height(268.dp)
            .background(Brush.verticalGradient(gradColors)),
    ) {
        // 封面纹理
        TiledCoverArt(col.gradient, Modifier.matchParentSize(), null)
        // 返回
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(top = 6.dp)) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.size(20.dp),
            )
        }
        // The outer padding places the pill from the top-right corner, while the padding after the
        // background sets the pill's inner spacing around the text.
        Text(
            text = "冥想课程",
            color = Color.White.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 16.dp, end = 16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.16f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )

        // Anchored at the bottom-left of the 268dp header, so the ring and title sit below the
        // back button and the label pill.
        Row(
            Modifier.align(Alignment.BottomStart).padding(20.dp).fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            // 进度环
            val ringAlpha = 0.25f
            val ringGradMid = Color(0xFFE8C476)
            Box(contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(64.dp)) {
                    // Half the stroke is inset on every side so the 6dp round-capped stroke stays
                    // inside the 64dp canvas: the arc's box is 58dp wide, offset by 3dp.
                    val strokePx = 6.dp.toPx()
                    val inset = strokePx / 2
                    // The faint full circle is the track; the progress arc is drawn over it from
                    // the same start angle, -90 degrees, which is twelve o'clock.
                    drawArc(
                        color = Color.White.copy(alpha = ringAlpha),
                        startAngle = -90f, sweepAngle = 360f, useCenter = false,
                        topLeft = Offset(inset, inset), size = Size(size.width - strokePx, size.height - strokePx),
                        style = Stroke(width = strokePx, cap = StrokeCap.Round),
                    )
                    // Signed-out users and empty courses get zero; otherwise it is the done
                    // fraction, e.g. 3 of 7 gives about 0.43, a sweep of about 154 degrees.
                    val pct = if (col.trackCount == 0 || !loggedIn) 0f else col.doneCount.toFloat() / col.trackCount
                    // At zero progress only the faint track circle is drawn.
                    if (pct > 0f) {
                        drawArc(
                            brush = Brush.linearGradient(listOf(Color.White, ringGradMid)),
                            startAngle = -90f, sweepAngle = pct * 360f, useCenter = false,
                            topLeft = Offset(inset, inset), size = Size(size.width - strokePx, size.height - strokePx),
                            style = Stroke(width = strokePx, cap = StrokeCap.Round),
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Signed in, the center reads done over total, e.g. "3" above "/ 7 天"; signed
                    // out, it shows only the course length, e.g. "7" above "天课程".
                    Text(
                        text = if (loggedIn) "${col.doneCount}" else "${col.trackCount}",
                        color = Color.White, style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = if (loggedIn) "/ ${col.trackCount} 天" else "天课程",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // The weight makes the title column take all width left after the 64dp ring.
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(
                    text = col.title, color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = col.subtitle, color = Color.White.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(10.dp))
                // Clipping before clickable keeps the press feedback inside the rounded pill.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.92f))
                        .clickable(onClick = onStart)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    // The label depends on doneCount alone, not on the signed-in flag: zero or
                    // less offers day 1, fewer than trackCount offers the next day, and anything
                    // else offers another round.
                    val cta = when {
                        col.doneCount <= 0 -> "开始第 1 天 · 共 ${col.trackCount} 天"
                        col.doneCount < col.trackCount -> {
                            // The next day is the first track whose id is not in doneTrackIds,
                            // shown 1-based: with days 1 and 2 done it finds index 2 and shows day
                            // 3. If every id is already done, indexOfFirst gives -1 and the label
                            // falls back to day 1.
                            val nextIdx = col.tracks.indexOfFirst { it.id !in col.doneTrackIds }.let { if (it < 0) 0 else it } + 1
                            "继续学习 · 第 $nextIdx 天"
                        }
                        else -> "再听一轮 · 共 ${col.trackCount} 天"
                    }
                    Text(cta, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** 渲染：带「今天」标记，左侧均衡器动效+日号；完成打勾 */
@Composable
internal fun DayRow(
    dayNumber: Int,
    title: String,
    subtitle: String,
    isToday: Boolean,
    done: Boolean,
    showToggle: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    // Tapping anywhere on the row runs onClick, and every state shares this rounded surface
    // background.
    val base = Modifier
        .fillMaxWidth()
        .pressScaleClickable(onClick)
        .clip(RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surface)
    // Only today's row gets the primary-colored outline; every other row uses the plain base
    // modifier.
    val accentBorder = if (isToday) {
        base.border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
    } else {
        base
    }
    Row(
        accentBorder.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧状态标识
        Box(
            Modifier.size(38.dp).background(
                when {
                    done -> Brush.linearGradient(listOf(Color(0xFF43A06E), Color(0xFF5BC489)))
                    isToday -> Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary))
                    else -> Brush.linearGradient(listOf(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f), MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f)))
                }
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The badge checks done before today, as its background brush does, so a finished
            // current day shows the check mark and green fill, not the equalizer.
            when {
                done -> Icon(Icons.Filled.Check, contentDescription = "已完成", tint = Color.White, modifier = Modifier.size(18.dp))
                isToday -> EqualizerBars(true, Modifier.height(14.dp))
                else -> Text(dayNumber.toString(), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f), style = MaterialTheme.typography.titleSmall)
            }
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            // The caption adds a today marker to the day number, e.g. day 3 reads "第 3 天 · 今天".
            Text(
                text = "第 $dayNumber ${if (isToday) "天 · 今天" else "天"}",
                color = when {
                    // Here today outranks done, so a finished current day keeps the primary color
                    // in its caption and title while its badge is green.
                    isToday -> MaterialTheme.colorScheme.primary
                    done -> Color(0xFF5BC489).copy(alpha = 0.9f)
                    else -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                },
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = title,
                color = when {
                    isToday -> MaterialTheme.colorScheme.primary
                    done -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f)
                    else -> MaterialTheme.colorScheme.onBackground
                },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        // 右侧：点击整行=播放；完成勾点击可切换完成状态
        if (showToggle) {
            // With the toggle shown, the trailing icon is its own button that calls onToggle
            // instead of onClick; its icon and description switch between marking done and undone.
            IconButton(onClick = onToggle, modifier = Modifier.size(32.dp)) {
                Icon(
                    if (done) Icons.Filled.Check else Icons.Filled.PlayArrow,
                    contentDescription = if (done) "标记未完成" else "标记完成",
                    modifier = Modifier.size(20.dp),
                    tint = if (done) Color(0xFF5BC489) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                )
            }
        } else {
            // Without the toggle, this play icon has no click handler, so a tap on it reaches the
            // row's onClick.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "播放",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
            )
        }
    }
}
