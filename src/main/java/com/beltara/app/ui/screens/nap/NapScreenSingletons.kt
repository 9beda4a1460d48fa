/*
 * Holds fixed composable lambdas for the nap screen's back icon and three row labels. They live in
 * an object, so each lambda is built once and the same instance is handed out on every use.
 */
package com.beltara.app.ui.screens.nap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object NapScreenSingletons {
  /**
   * Draws only the icon, with a content description for accessibility.
   */
  internal val backIcon: @Composable () -> Unit =
    {
      Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
          contentDescription = "返回")
    }

  /**
   * Dimmed to 85% of onBackground, unlike napAgainLabel's white text.
   */
  internal val giveUpLabel: @Composable RowScope.() -> Unit =
    { ->
      Text(text = "不睡了", color =
          MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f))
    }

  /**
   * Uses fixed white text at 16sp, so its colour ignores the theme's colour scheme.
   */
  internal val napAgainLabel: @Composable RowScope.() -> Unit =
    { ->
      Text(text = "再睡一段", color = Color.White, fontSize = 16.sp)
    }

  /**
   * Uses the same 85% onBackground dimming as giveUpLabel and keeps the default font size.
   */
  internal val startAfternoonLabel: @Composable RowScope.() -> Unit =
    {
      Text(text = "开始下午", color =
          MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f))
    }
}
