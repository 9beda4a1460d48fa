/*
 * Renders one hashtag chip for an entry of LIVE_TOPICS inside a lazy list. The selection is held
 * in a single shared string, so selecting a chip replaces any earlier selection.
 */
package com.beltara.app.ui.screens.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LiveTopicItem(
    enabled: Boolean,
    uploading: Boolean,
    topic: MutableState<String>,
    i: Int,
) {
    val name = LIVE_TOPICS[i]
    // A chip is active when its name equals the shared topic string, and an empty topic means no
    // chip is active.
    val active = topic.value == name
    // Clicking the active chip clears the topic to an empty string, while clicking any other chip
    // selects it. Clicks are ignored while disabled or uploading.
    Text(
        text = "#$name",
        style = MaterialTheme.typography.labelMedium,
        color = if (active) Color(0xFF0E0C1A) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (active) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surfaceContainerHigh,
            )
            .clickable(enabled = enabled && !uploading, onClick = { topic.value = if (active) "" else name })
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
