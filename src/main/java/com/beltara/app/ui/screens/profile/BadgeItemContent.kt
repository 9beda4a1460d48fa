/*
 * Renders one achievement badge as a fixed-width column with a 56dp circular icon above a one-line
 * name. The achievement's unlocked flag drives each visual choice: gradient fill or faint flat
 * fill with a thin border, its emoji or a lock glyph, and full or half-opacity label colour. As an
 * extension on LazyItemScope, it can only be called where that receiver is available, such as
 * inside a lazy list's item content.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Start and end colours of the gradient fill used only for unlocked badges.
 */
private val UnlockedGradientStart = Color(0xFF7C5CFF)

private val UnlockedGradientEnd = Color(0xFF9F7AEA)

@Composable
internal fun LazyItemScope.BadgeItem(achievement: Achievement) {
    // The 64dp column is 8dp wider than the circle, leaving room for the label; longer names are
    // cut with an ellipsis.
    Column(
        modifier = Modifier.width(64.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background, so the fill is painted inside the circle rather than the
        // square bounds.
        val baseModifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(
                if (achievement.unlocked) {
                    Brush.linearGradient(
                        colors = listOf(
                            UnlockedGradientStart,
                            UnlockedGradientEnd
                        )
                    )
                } else {
                    // Both stops are the same 6% tint, so the fill is flat; wrapping it in a Brush
                    // lets both branches pass the same type to background.
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f),
                            MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f)
                        )
                    )
                }
            )

        // Only locked badges get the 12% outline, which marks the edge of their faint fill.
        Box(
            modifier = if (achievement.unlocked) baseModifier else baseModifier.border(
                1.dp,
                MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f),
                CircleShape
            ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (achievement.unlocked) achievement.emoji else "🔒",
                fontSize = 22.sp
            )
        }
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = achievement.name,
            style = MaterialTheme.typography.labelSmall,
            color = if (achievement.unlocked) {
                MaterialTheme.colorScheme.onBackground
            } else {
                // Half opacity dims the names of locked badges.
                MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
