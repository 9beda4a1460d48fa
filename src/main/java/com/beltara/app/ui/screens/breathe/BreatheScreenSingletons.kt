package com.beltara.app.ui.screens.breathe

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
 * Lambda caches used by [BreatheScreen].
 */
object BreatheScreenSingletons {
    /** Back button icon. */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "返回")
    }

    /** Start-breathing button content (white text). */
    internal val startLabel: @Composable RowScope.() -> Unit = {
        Text("开始呼吸", color = Color.White, fontSize = 16.sp)
    }

    /** End-practice button content (translucent onBackground text). */
    internal val endLabel: @Composable RowScope.() -> Unit = {
        Text("结束练习", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f))
    }

    /** Again button content (white text). */
    internal val againLabel: @Composable RowScope.() -> Unit = {
        Text("再来一次", color = Color.White, fontSize = 16.sp)
    }

    /** Done button content (translucent onBackground text). */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("完成", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f))
    }
}
