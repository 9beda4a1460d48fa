/*
 * Draws one full-width shimmer placeholder bar for the skeleton screen.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

// 骨架屏：闪光占位条
@Composable
internal fun SkeletonItem(shimmerBrush: Brush) {
    // A 999dp radius exceeds half the 44dp height, so the corners clamp into a fully rounded pill.
    SkeletonBlock(44.dp, RoundedCornerShape(999.dp), shimmerBrush, Modifier.fillMaxWidth())
}
