/*
 * Draws a 20dp bedtime icon whose tint shows whether a sleep timer is running.
 */
package com.beltara.app.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SleepTimerIcon(sleepActive: Boolean) {
    // An active timer uses the theme's secondary color. Otherwise the tint is white at alpha 0.92,
    // whatever the theme.
    Icon(
        imageVector = Icons.Filled.Bedtime,
        contentDescription = "睡眠定时",
        modifier = Modifier.size(20.dp),
        tint = if (sleepActive) MaterialTheme.colorScheme.secondary else Color.White.copy(alpha = 0.92f),
    )
}
