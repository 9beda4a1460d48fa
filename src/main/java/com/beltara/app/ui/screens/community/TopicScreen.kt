/*
 * Shows the tracks of one community topic. TopicScreen decodes the topic and loads its tracks from
 * the app container's libraryRepo inside a LaunchedEffect. It then renders a LazyColumn whose rows
 * follow a UiState held in composition. Each load resets the state to Loading before storing
 * Success or Error. TopicHeader draws a banner whose gradient, dot pattern and glow all come from
 * the topic string, so a given topic looks the same on every visit.
 */
package com.beltara.app.ui.screens.community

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.util.UiState
import java.net.URLDecoder
import kotlin.math.abs

/** 话题专辑页：话题封面头（名称 + 条数 + 连播按钮）+ 该话题声音列表。 */
@Composable
fun TopicScreen(
    topic: String,                        // 已 URL 编码
    onClose: () -> Unit,
    onOpenPlayer: () -> Unit,
    onUserClick: (Long) -> Unit = {},
) {
    // If decoding throws, the raw encoded string is used unchanged instead of failing the screen;
    // a successful decode turns "a+b" into "a b", since URLDecoder maps plus signs to spaces.
    val decoded = remember(topic) { runCatching { URLDecoder.decode(topic, "utf-8") }.getOrDefault(topic) }
    val ctx = LocalContext.current
    // The cast requires the application class to be BeltaraApp; its container supplies the
    // libraryRepo used below.
    val container = (ctx.applicationContext as BeltaraApp).container
    val view = LocalView.current
    val state = remember { mutableStateOf<UiState<List<TrackDto>>>(UiState.Loading) }
    val retry = remember { mutableIntStateOf(0) }

    // Keying on both values reruns the load when the topic changes or the retry counter is bumped;
    // setting Loading first makes a rerun show the spinner instead of stale results.
    LaunchedEffect(decoded, retry.intValue) {
        state.value = UiState.Loading
        // The repository call returns a Result, and fold maps it to Success or Error, with a fixed
        // fallback text when the exception carries no message.
        state.value = container.libraryRepo.feed(topic = decoded).fold(
            onSuccess = { UiState.Success(it) },
            onFailure = { UiState.Error(it.message ?: "加载失败") },
        )
    }
    // The list is empty while loading or after an error, so the header item receives real tracks
    // only once a Success has arrived.
    val tracks = (state.value as? UiState.Success)?.data.orEmpty()

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(key = "header") { TopicHeaderItem(decoded, tracks, onClose, view, container, onOpenPlayer)(this) }
            when (val s = state.value) {
                is UiState.Loading -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                // Retry bumps the counter, which relaunches the loading effect above.
                is UiState.Error -> item { TopicErrorItem(s, retry)(this) }
                is UiState.Success -> if (s.data.isEmpty()) item {
                    EmptyView("这个话题还没有声音", modifier = Modifier.height(280.dp))
                } else {
                    // Rows are keyed by track id, so ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    itemsIndexed(s.data, key = { _, t -> t.id }) { i, _ ->
                        TopicItemContent(s.data, container, s, onOpenPlayer, onUserClick, state)(this, i)
                    }
                }
            }
        }
    }
}

/**
 * Draws the topic banner: a two-colour gradient, a seeded dot pattern and a glow, with a back
 * button, the name and count, and a play-all pill that only responds when count is above zero.
 */
@Composable
internal fun TopicHeader(topic: String, count: Int, onClose: () -> Unit, onOpenPlayer: () -> Unit) {
    // 每个话题一组固定渐变(由 topic hash 决定)
    val palettes = remember {
        listOf(
            listOf(Color(0xFF5B4B8A), Color(0xFF2E2A4F)),
            listOf(Color(0xFF2C5F6E), Color(0xFF1B3242)),
            listOf(Color(0xFF7A4E6C), Color(0xFF35243E)),
            listOf(Color(0xFF4E6E4A), Color(0xFF22301F)),
            listOf(Color(0xFF8A5A3C), Color(0xFF3B2A1E)),
            listOf(Color(0xFF3D5A80), Color(0xFF1D2D44)),
        )
    }
    // The hash picks one of the six pairs by remainder: a hash of 100 gives 100 % 6 = 4, the fifth
    // pair.
    val pal = remember(topic) { palettes[abs(topic.hashCode()) % palettes.size] }
    Box(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(pal[0], pal[1])))) {
        // matchParentSize makes the canvas take the size the Column below gives the Box, so the
        // drawing never changes the banner's height.
        Canvas(Modifier.matchParentSize()) {
            // The dots are seeded from the topic hash, so each topic has a stable pattern. For h =
            // 100 and i = 0, x = (100*3*31) % 1000 / 1000 = 0.3 of the width, and both radius and
            // alpha use (0+100) % 10 = 0, which gives 1.4 and 0.14. mod keeps the remainder of a
            // product that a large hash overflows non-negative, so the dots stay inside the header.
            val h = abs(topic.hashCode())
            repeat(26) { i ->
                val x = size.width * (((h * (i + 3) * 31).mod(1000)) / 1000f)
                val y = size.height * (((h * (i + 7) * 17).mod(1000)) / 1000f)
                // Each remainder lies in 0..9, so the radius runs from 1.4 to 3.56 before the 1.7
                // scale, about 2.4 to 6.1 px drawn, and alpha runs from 0.14 to 0.482.
                val r = 1.4f + (((i * 13 + h).mod(10)) / 10f) * 2.4f
                val a = 0.14f + (((i * 29 + h).mod(10)) / 10f) * 0.38f
                drawCircle(color = Color.White.copy(alpha = a), radius = r * 1.7f, center = Offset(x, y))
            }
            // The glow sits at 84% of the width and 26% of the height. Its gradient fades to
            // transparent at the same radius the circle is drawn with, so the disc has no hard
            // edge; on a 1000 px wide banner that radius is 160 px.
            val sunCenter = Offset(size.width * 0.84f, size.height * 0.26f)
            drawCircle(brush = Brush.radialGradient(listOf(Color(0xFFFFE9B8).copy(alpha = 0.55f), Color.Transparent), center = sunCenter, radius = size.width * 0.16f), radius = size.width * 0.16f, center = sunCenter)
        }
        // statusBarsPadding pushes the controls below the status bar while the gradient and dots
        // still fill the area behind it.
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp)) {
            // 返回键：圆形白描边
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.14f))
                        .border(1.dp, Color.White.copy(alpha = 0.2f), CircleShape)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", Modifier.size(24.dp), tint = Color.White) }
            }
            Spacer(Modifier.height(14.dp))
            // 话题：横向一排「# 名称」单行省略 + 副文
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(42.dp)
                        .background(Color.White.copy(alpha = 0.16f), RoundedCornerShape(13.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center,
                ) { Text("#", color = Color.White, style = MaterialTheme.typography.titleLarge) }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column only the width left after the badge, so a long
                // topic name is ellipsized instead of overflowing the row.
                Column(Modifier.weight(1f)) {
                    Text(topic, style = MaterialTheme.typography.headlineSmall, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                    Text(if (count > 0) "$count 条声音 · 大家都在听这件事" else "还没有声音，等第一条", style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.78f))
                }
            }
            Spacer(Modifier.height(16.dp))
            // 主按钮：白底，图标与文字用渐变的深色
            Row(
                Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = 0.94f))
                    .clickable(enabled = count > 0, onClick = onOpenPlayer)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label use the darker end of the gradient, so the button's colour
                // matches its topic's banner.
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(20.dp), tint = pal[1])
                Spacer(Modifier.width(6.dp))
                Text(if (count > 0) "连播全部" else "暂无内容", style = MaterialTheme.typography.labelLarge, color = pal[1])
            }
        }
    }
}
