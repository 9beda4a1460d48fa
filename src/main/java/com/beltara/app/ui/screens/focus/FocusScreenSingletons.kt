/*
 * Shared composable content for the focus screen: one back-arrow icon and three text labels,
 * passed as slot lambdas to buttons or bars that take icon or row content.
 */
package com.beltara.app.ui.screens.focus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * The values are created once and reused, so callers never rebuild these lambdas.
 */
internal object FocusScreenSingletons {
  /**
   * Icon only, with a content description so screen readers can announce it.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
      contentDescription = "返回",
    )
  }

  /**
   * Muted label at 85% of the theme's onBackground colour.
   */
  internal val giveUpLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "放弃",
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
    )
  }

  /**
   * White 16sp text, drawn over a coloured background.
   */
  internal val againLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "再来一段",
      color = Color.White,
      fontSize = 16.sp,
    )
  }

  /**
   * Uses the same muted style as giveUpLabel so the two labels match.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "完成",
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
    )
  }
}
