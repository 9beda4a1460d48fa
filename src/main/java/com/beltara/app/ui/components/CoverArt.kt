/*
 * Paints decorative cover tiles by layering three things: a linear gradient built from
 * categoryColors for a category key, a translucent white pattern drawn on a Canvas that fills the
 * box, and an optional centered white icon. CoverArt chooses the pattern from the track id, while
 * TiledCoverArt takes the key and the variant directly, so both go through drawCoverPattern. The
 * tile's own size comes from the caller's modifier, and the size parameter only sizes the icon.
 */
package com.beltara.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.theme.categoryColors

@Composable
fun CoverArt(
    track: TrackDto,
    modifier: Modifier = Modifier,
    vector: ImageVector? = null,
    size: Dp = 44.dp,
) {
    // Kotlin's remainder keeps the sign of the id, so id 10 gives 2 (dot grid) and id -1 gives -1,
    // which falls to the glow branch.
    val coverVariant = ((track.id % 4L).toInt())
    Box(
        modifier = modifier.background(Brush.linearGradient(categoryColors(track.categoryKey))),
        contentAlignment = Alignment.Center,
    ) {
        // The Canvas is drawn before the Icon, so the icon sits on top of the pattern, and
        // fillMaxSize makes the drawing area match the gradient box.
        Canvas(Modifier.fillMaxSize()) {
            drawCoverPattern(coverVariant)
        }
        if (vector != null) {
            Icon(vector, null, Modifier.size(size), tint = Color.White.copy(alpha = 0.92f))
        }
    }
}

@Composable
fun TiledCoverArt(
    categoryKey: String?,
    modifier: Modifier = Modifier,
    vector: ImageVector? = null,
    size: Dp = 44.dp,
    iconAlpha: Float = 0.92f,
    variant: Int = 0,
) {
    Box(
        modifier = modifier.background(Brush.linearGradient(categoryColors(categoryKey))),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The variant wraps modulo 4, so 6 draws the dot grid like 2.
            drawCoverPattern(variant % 4)
        }
        if (vector != null) {
            Icon(vector, null, Modifier.size(size), tint = Color.White.copy(alpha = iconAlpha))
        }
    }
}

// Draws a translucent white decoration: rings (0), waves (1), dot grid (2) or glow with a ring (other).
private fun DrawScope.drawCoverPattern(variant: Int) {
    val color = Color.White
    when (variant) {
        0 -> {
            // There are three concentric rings around a point near the bottom-right, with radii of
            // 0.17, 0.34 and 0.51 of the width and opacity fading 0.14, 0.105, 0.07 outward.
            val center = Offset(size.width * 0.84f, size.height * 0.88f)
            repeat(3) { index ->
                drawCircle(
                    color = color.copy(alpha = 0.14f - index * 0.035f),
                    radius = size.width * 0.17f * (index + 1),
                    center = center,
                    style = Stroke(width = size.width * 0.018f),
                )
            }
        }
        1 -> {
            val step = size.width / 3f
            repeat(3) { row ->
                val startY = size.height * (0.58f + row * 0.15f)
                val wave = Path().apply {
                    // Each wave starts slightly left of the edge, but the curve segments begin at
                    // x = 0. Four segments, each a third of the width, run to 4/3 of the width,
                    // past the right edge.
                    moveTo(-size.width * 0.05f, startY)
                    var x = 0f
                    var dir = 1f
                    repeat(4) {
                        // The control point sits 0.11 of the height from the baseline and flips
                        // side on every segment, which alternates crests and troughs.
                        quadraticBezierTo(x + step / 2f, startY + dir * size.height * 0.055f * 2f, x + step, startY)
                        x += step
                        dir = -dir
                    }
                }
                drawPath(wave, color.copy(alpha = 0.13f), style = Stroke(width = size.height * 0.016f))
            }
        }
        2 -> {
            // The grid is 5 by 5, spanning 0.22 to 0.78 of each side in steps of 0.14, with a
            // checkerboard of brighter and dimmer dots.
            val dot = size.width * 0.014f
            repeat(5) { row ->
                repeat(5) { col ->
                    drawCircle(
                        color.copy(alpha = if ((row + col) % 2 == 0) 0.15f else 0.07f),
                        radius = dot,
                        center = Offset(
                            x = size.width * (0.22f + col * 0.14f),
                            y = size.height * (0.22f + row * 0.14f),
                        ),
                    )
                }
            }
        }
        else -> {
            // The gradient shares the circle's center and radius, so the glow fades to fully
            // transparent exactly at the circle's edge.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = 0.17f), Color.Transparent),
                    center = Offset(size.width * 0.22f, size.height * 0.18f),
                    radius = size.width * 0.85f,
                ),
                radius = size.width * 0.85f,
                center = Offset(size.width * 0.22f, size.height * 0.18f),
            )
            // A thin ring at the upper right balances the glow at the top-left.
            drawCircle(
                color = color.copy(alpha = 0.12f),
                radius = size.width * 0.30f,
                center = Offset(size.width * 0.80f, size.height * 0.34f),
                style = Stroke(width = size.width * 0.016f),
            )
        }
    }
}
