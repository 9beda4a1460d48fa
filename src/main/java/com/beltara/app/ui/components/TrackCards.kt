/*
 * Track rows and tiles, the mini player above the tab bar, the equalizer glyph, user avatars and
 * the greeting at the top of the discover tab.
 */
package com.beltara.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.theme.timeGreeting
import com.beltara.app.ui.theme.timeGreetingSubtitle
import com.beltara.app.util.formatSeconds
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 列表行：封面、标题、分类 · 时长、收藏按钮（showFavorite 为 false 时不显示）。 */
@Composable
fun TrackCard(
    track: TrackDto,
    onClick: () -> Unit,
    onFavorite: () -> Unit = {},
    showFavorite: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverArt(track, Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)), categoryIcon(track.categoryKey), 20.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(track.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(track.categoryName, formatSeconds(track.durationSec)).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (showFavorite) {
            IconButton(onClick = onFavorite) {
                Icon(
                    if (track.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (track.isFavorite) "取消收藏" else "收藏",
                    tint = if (track.isFavorite) MaterialTheme.colorScheme.tertiary
                    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                )
            }
        }
    }
}

/** 方形封面卡片，用于横向列表。 */
@Composable
fun SquareTrackCard(track: TrackDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.width(128.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick)) {
        CoverArt(track, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)), categoryIcon(track.categoryKey), 32.dp)
        Spacer(Modifier.height(6.dp))
        Text(track.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            formatSeconds(track.durationSec),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
        )
    }
}

/** 底部迷你播放条：封面、标题、进度，点击打开播放页，右侧播放/暂停。 */
@Composable
fun MiniPlayerBar(
    title: String,
    playing: Boolean,
    progress: Float,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    track: TrackDto?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(onClick = onOpen),
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (track != null) {
                CoverArt(track, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)), categoryIcon(track.categoryKey), 18.dp)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                track?.categoryName?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f), maxLines = 1)
                }
            }
            if (playing) EqualizerBars(active = true, modifier = Modifier.height(14.dp))
            IconButton(onClick = onToggle) {
                Icon(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "暂停" else "播放",
                )
            }
        }
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(2.dp),
            trackColor = Color.Transparent,
        )
    }
}

/** 三根跳动的均衡器竖条；active 为 false 时静止。高度取自 modifier。 */
@Composable
fun EqualizerBars(active: Boolean, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "equalizer")
    Row(modifier.width(14.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        listOf(520, 380, 640).forEach { period ->
            val level by transition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(period), RepeatMode.Reverse),
                label = "bar",
            )
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .graphicsLayer {
                        scaleY = if (active) level else 0.3f
                        transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 1f)
                    }
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)),
            )
        }
    }
}

/** 头像：url 非空时加载图片，否则在按 key 取色的渐变圆上显示 fallback 的首字。 */
@Composable
fun Avatar(url: String?, fallback: String, key: Long?, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        value = if (url.isNullOrBlank()) null else withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
        }
    }
    Box(
        modifier.clip(CircleShape).background(Brush.linearGradient(avatarColors(key))),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = image
        if (bitmap != null) {
            Image(bitmap, contentDescription = "头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(fallback.take(1), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** 发现页顶部问候：按时段的问候语 + 昵称，以及一句副标题。 */
@Composable
fun GreetingHeader(nickname: String) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Text(
            if (nickname.isBlank()) timeGreeting() else "${timeGreeting()}，$nickname",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            timeGreetingSubtitle(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.66f),
        )
    }
}

/** 头像渐变（按 author 稳定映射）。 */
fun avatarColors(authorId: Long?): List<Color> {
    val palettes = listOf(
        listOf(Color(0xFF7C5CFF), Color(0xFF4DD6C4)),
        listOf(Color(0xFFEF6C7A), Color(0xFF9F7AEA)),
        listOf(Color(0xFF5B9BD5), Color(0xFF43A06E)),
        listOf(Color(0xFFD98A3D), Color(0xFFE879A9)),
    )
    // Kotlin's % keeps the sign of the dividend, so a negative id gives a negative remainder,
    // which the next line shifts back into range. For example, -5 % 4 = -1, which becomes 3. A
    // null id counts as 0 and always gets the first palette.
    val i = ((authorId ?: 0L) % palettes.size).toInt()
    // The result is always one of the four palettes, whatever the id.
    return palettes[if (i < 0) i + palettes.size else i]
}
