/*
 * Holds two composable lambdas as top-level values: the all-lessons-finished notice, used as a
 * lazy-list item, and the back-arrow icon. As top-level vals, each lambda is created once rather
 * than at every place that uses it.
 */
package com.beltara.app.ui.screens.course

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Compose 会把这些 lambda 以 single instance 缓存，避免每次重组重建。 */
internal val courseFinishedItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "\uD83C\uDF89 全部课时已完成，这门课毕业啦",
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
        color = Color(0xFF5BC489),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Tinted white whatever the theme; the content description labels the back action for screen
 * readers.
 */
internal val courseBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "返回",
        tint = Color.White,
    )
}
