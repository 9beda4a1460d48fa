/*
 * Builds reusable composable lambdas for the player screen: back and skip icons, a blurred cover
 * backdrop, and the subtitle line. The backdrop and subtitle lambdas take an AnimatedContentScope
 * receiver, so they can only be invoked inside an AnimatedContent, with a track or a subtitle cue
 * as the argument. None of them hold state; each draws only from its argument and the current
 * theme.
 */
package com.beltara.app.ui.screens.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.CoverArt

internal object PlayerScreenComposables {

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", Modifier.size(26.dp), Color.White)
    }

    /**
     * The 64dp blur spreads the cover into soft colour, the 1.4 scale draws it 40% larger than its
     * bounds around the centre, and alpha 0.42 lets whatever lies behind show through.
     */
    val blurredBackground: @Composable AnimatedContentScope.(TrackDto) -> Unit = { bgTrack ->
        // 用原曲封面模糊铺背景
        CoverArt(
            track = bgTrack,
            modifier = Modifier
                .fillMaxSize()
                .blur(64.dp)
                .graphicsLayer { scaleX = 1.4f; scaleY = 1.4f; alpha = 0.42f },
        )
    }

    /**
     * Same icon, size, tint and description as backIcon.
     */
    val secondaryBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", Modifier.size(26.dp), Color.White)
    }

    /**
     * A null cue shows a dim hint instead of text, so the subtitle area is never empty.
     */
    val subtitleContent: @Composable AnimatedContentScope.(SubtitleCue?) -> Unit = { cue ->
        if (cue == null) {
            // 45% alpha here versus 95% for real cues keeps the hint visibly weaker than subtitle
            // text.
            Text("字幕已隐藏 · 点击开启", color = Color.White.copy(alpha = 0.45f),
                style = MaterialTheme.typography.labelSmall)
        } else {
            // 当前字幕居中显示，最多三行
            Text(
                text = cue.text,
                color = Color.White.copy(alpha = 0.95f),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }

    /**
     * The skip icons are 40dp with 85% white, larger than the 26dp back icons.
     */
    val skipPreviousIcon: @Composable () -> Unit = { Icon(Icons.Filled.SkipPrevious, "上一首", Modifier.size(40.dp), Color.White.copy(alpha = 0.85f)) }

    val skipNextIcon: @Composable () -> Unit = { Icon(Icons.Filled.SkipNext, "下一首", Modifier.size(40.dp), Color.White.copy(alpha = 0.85f)) }
}
