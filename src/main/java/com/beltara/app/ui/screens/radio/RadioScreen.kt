/*
 * Lets the user pick a listening scene from a fixed list and start that station. The header, a
 * vinyl disc graphic and a two-column grid of scene cards are shown. Tapping a card asks the
 * library repository for that scene's tracks. On success it queues them all in the shared player
 * connection and opens the player screen; otherwise it shows an error line under the grid. One
 * loading key, held in state, blocks further taps, spins the disc and marks which card shows a
 * progress spinner.
 */
package com.beltara.app.ui.screens.radio

import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.ui.theme.categoryColors
import kotlinx.coroutines.launch

/**
 * The grid draws these five entries in list order, two per row, so reordering here moves cards on
 * screen. Each card uses the entry's key, title, subtitle, gradient and icon.
 */
private val SCENES = listOf(
    RadioScene("sleep", "晚安电台", "越听越困的入睡声", "sleep", Icons.Filled.Bedtime),
    RadioScene("focus", "专注电台", "屏蔽干扰，沉浸当下", "focus", Icons.Filled.CenterFocusStrong),
    RadioScene("nature", "自然电台", "森林海浪，声临其境", "nature", Icons.Filled.Park),
    RadioScene("music", "音乐电台", "轻音乐与冥想旋律", "music", Icons.Filled.MusicNote),
    RadioScene("mix", "随机漫游", "全库洗牌，遇见新声音", "meditation", Icons.Filled.AutoAwesome),
)

/**
 * 随心听：选一个场景 → 拉取该电台的曲目 → 直接起播。
 */
@Composable
fun RadioScreen(onClose: () -> Unit, onOpenPlayer: () -> Unit) {
    // Throws ClassCastException if the application class is not BeltaraApp.
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    // The player state is read for two things: currentTrack decides whether the shortcut to the
    // current player appears, and isPlaying keeps the disc turning.
    val state by container.playerConnection.state.collectAsStateWithLifecycle()
    // Holds the key of the scene whose request is running, or null when none is. It is compared
    // with each scene's key so only that card shows a spinner.
    val loadingKey = remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs when any card is tapped; it needs the scope, container and state declared above, so it
    // lives inside the composable.
    fun startScene(s: RadioScene) {
        // While one request is running, every further tap on any card is ignored, so two stations
        // can't race to fill the queue.
        if (loadingKey.value != null) return
        // A new attempt clears the previous message before the loading key is set.
        error = null
        loadingKey.value = s.key
        // The scope belongs to this composition, so leaving the screen cancels an unfinished
        // request.
        scope.launch {
            // The result is handled through onSuccess and onFailure, so a failed call lands in the
            // error text rather than being thrown here.
            container.libraryRepo.radio(s.key)
                .onSuccess { res ->
                    if (res.tracks.isNotEmpty()) {
                        // 整组当连续播放队列起播
                        container.playerConnection.playQueue(res.tracks, 0)
                        // Called only after the queue was handed to the player, starting at index
                        // 0.
                        onOpenPlayer()
                    } else {
                        // A successful call with an empty track list is shown as an error and
                        // nothing is queued.
                        error = "这个电台还没有内容，稍后再来"
                    }
                }
                .onFailure { error = it.message ?: "电台打了个盹，稍后再试" }
            // Reached after either branch, which clears the spinner and lets the cards accept taps
            // again.
            loadingKey.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onBackground)
            }
            Text("随心听", style = MaterialTheme.typography.titleLarge)
            // The weighted spacer pushes the optional current-playback button to the far right
            // edge.
            Spacer(Modifier.weight(1f))
            // The button appears only when the player has a current track.
            if (state.currentTrack != null) {
                TextButton(onClick = onOpenPlayer) {
                    Text("当前播放")
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // 唱片 —— 正在播放/加载时转动
        VinylDisc(spinning = state.isPlaying || loadingKey.value != null)
        Spacer(Modifier.height(16.dp))
        Text("每一次收听，都是新的相遇", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "选一个场景，剩下的交给声音",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(22.dp))

        // 场景 2 列网格
        SCENES.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { scene ->
                    SceneCard(
                        scene = scene,
                        loading = loadingKey.value == scene.key,
                        onClick = { startScene(scene) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // For the lone last card, an empty weighted spacer takes the second slot so that
                // card stays half width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
        }
        // The message renders only while error is non-null.
        error?.let { msg ->
            Spacer(Modifier.height(4.dp))
            Text(
                msg,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** 唱片：多层同心圆环纹理 + 径向光晕，spinning 时碟身转动。 */
@Composable
private fun VinylDisc(spinning: Boolean, modifier: Modifier = Modifier) {
    // The transition runs whether or not the disc is spinning; spinning only decides whether its
    // angle is applied.
    val infinite = rememberInfiniteTransition(label = "vinyl")
    // A full turn of 360 degrees every 9000 ms with linear easing gives a steady 40 degrees per
    // second.
    val angle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing)),
        label = "vinylAngle",
    )
    Box(modifier.size(230.dp), contentAlignment = Alignment.Center) {
        // 背后柔和光晕
        Box(
            Modifier
                .size(258.dp)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0xFF7C5CFF).copy(alpha = 0.2f), Color.Transparent),
                    ),
                    CircleShape,
                ),
        )
        // 碟身（转动层）
        Box(
            Modifier
                .size(206.dp)
                .graphicsLayer { rotationZ = if (spinning) angle else 0f }
                .background(
                    Brush.radialGradient(
                        listOf(Color(0xFF2E2A48), Color(0xFF171429)),
                    ),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn inside the rotating box, so the rings and the highlight arc turn with the
            // disc.
            Canvas(Modifier.fillMaxSize()) {
                // Radius of the disc in pixels; on the 206 dp body this is 103 dp worth.
                val maxR = size.minDimension / 2f
                // 同心圆环纹理
                for (i in 9 downTo 3) {
                    drawCircle(
                        color = Color.White.copy(alpha = 0.045f),
                        radius = maxR * i / 10f,
                        style = Stroke(width = 1.6f),
                    )
                }
                // 高光弧
                drawArc(
                    color = Color.White.copy(alpha = 0.08f),
                    startAngle = -70f,
                    sweepAngle = 55f,
                    useCenter = false,
                    style = Stroke(width = size.minDimension * 0.16f),
                )
            }
            // 中心唱片封面
            Box(
                Modifier
                    .size(86.dp)
                    .background(Brush.linearGradient(categoryColors("music")), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 86 dp cover sits over the inner rings, since its 43 dp radius exceeds the
                // smallest ring at 30.9 dp.
                Icon(Icons.Filled.MusicNote, null, modifier = Modifier.size(30.dp), tint = Color.White)
            }
            // 中心孔
            Box(Modifier.size(10.dp).background(Color(0xFF0E0C1A), CircleShape))
        }
    }
}

/**
 * Renders one tappable scene card at a fixed 96 dp height. The loading flag swaps the scene icon
 * for a spinner and hides the trailing play arrow. The click is still delivered while loading, and
 * startScene is what ignores it.
 */
@Composable
private fun SceneCard(
    scene: RadioScene,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.verticalGradient(categoryColors(scene.gradient)))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .background(Color.White.copy(alpha = 0.17f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Both branches fill the same 34 dp circle, so the card's layout doesn't shift when
            // loading starts or ends.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color.White,
                )
            } else {
                Icon(scene.icon, null, modifier = Modifier.size(18.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.width(10.dp))
        // The text column takes all width left between the icon and the optional arrow, and its
        // text is clipped with ellipses to fit.
        Column(Modifier.weight(1f)) {
            Text(
                scene.title,
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Two lines at 15 sp line height fit inside the fixed card height next to the single
            // title line.
            Text(
                scene.subtitle,
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelSmall,
                lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (!loading) {
            Icon(
                Icons.Filled.PlayArrow,
                null,
                modifier = Modifier.size(18.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}
