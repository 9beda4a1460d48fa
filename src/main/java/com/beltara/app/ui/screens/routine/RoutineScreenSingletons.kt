/*
 * Holds composable lambdas as top-level values, so each is created once and callers pass the same
 * instance as slot content on every recomposition. The receiver type sets where each fits:
 * LazyItemScope values are items for a lazy list, RowScope values are button contents, and the
 * plain ones fill icon slots that take a () -> Unit. None of them hold state or take parameters.
 */
package com.beltara.app.ui.screens.routine

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltara.app.ui.components.SectionHeader

/**
 * The plain receiver lets it fill navigation-icon style slots that take a () -> Unit, and the
 * content description gives screen readers the label that the arrow alone lacks.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "返回"
    )
}

internal val heroItem: @Composable LazyItemScope.() -> Unit = { RoutineHero() }

internal val tonightHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("今晚怎么睡") }

// Loading placeholder: a pulsing moon icon while tonight's routines load
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The string is only a label for tooling and does not change the animation.
        val moonLoad = rememberInfiniteTransition("moonLoad")
        // Alpha runs from 0.4 to 1 over 900 ms. Because infiniteRepeatable defaults to Restart
        // mode, it snaps back to 0.4 at the end of each cycle instead of fading down.
        val moonAlpha by moonLoad.animateFloat(
            0.4f, 1f,
            infiniteRepeatable(tween(900)),
            label = "moonLoadA"
        )
        // The moon has no content description because the text below already tells screen readers
        // what is happening.
        Icon(
            Icons.Filled.Bedtime,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary.copy(alpha = moonAlpha),
            modifier = Modifier.size(34.dp)
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "正在点亮今晚的仪式…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
        )
    }
}

internal val customHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("自定义仪式") }

/**
 * The RowScope receiver matches the content slot of Material buttons, so this value can be passed
 * straight in as a button label.
 */
internal val startTemplateLabel: @Composable RowScope.() -> Unit = {
    Text("开始仪式", color = Color.White)
}

/**
 * Unlike the template label, this one fixes its font size at 15.sp instead of taking it from the
 * button's text style.
 */
internal val startCustomLabel: @Composable RowScope.() -> Unit = {
    Text(
        "开始我的仪式",
        color = Color.White,
        fontSize = 15.sp
    )
}

internal val endRoutineIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = "结束仪式",
        tint = Color.White.copy(alpha = 0.8f)
    )
}

/**
 * The icon has a null description because the text beside it names the action; the 6 dp spacer
 * keeps the two from touching.
 */
internal val skipBreatheLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.SkipNext,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("跳过呼吸，直接听声音", color = Color.White.copy(alpha = 0.85f))
}

internal val openPlayerLabel: @Composable RowScope.() -> Unit = {
    Text("去看看正在播的声音", color = Color.White, fontSize = 15.sp)
}

internal val goodnightLabel: @Composable RowScope.() -> Unit = {
    Text("好了，晚安", color = Color.White.copy(alpha = 0.85f))
}
