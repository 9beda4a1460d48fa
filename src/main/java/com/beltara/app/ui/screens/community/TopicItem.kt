/*
 * Renders one topic pill in a lazy list: it takes the topic string at index, finds that topic's
 * count in uiState's topics, and builds the label from both. Tapping the pill sends the topic to
 * viewModel.setTopic, and the pill is drawn highlighted when the topic equals selectedTopic.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.beltara.app.ui.theme.Background

@Composable
fun LazyItemScope.TopicItem(
    index: Int,
    items: List<String>,
    viewModel: CommunityViewModel,
    uiState: State<FeedUiState>,
) {
    // Throws if index is outside the bounds of items.
    val topic = items[index]
    val selected = uiState.value.selectedTopic == topic
    // firstOrNull takes the first entry whose topic matches, and when there is no entry the count
    // falls back to 0.
    val item = uiState.value.topics.firstOrNull { it.topic == topic }
    val count = item?.count ?: 0
    // A blank topic gets the fixed label and never shows a count; otherwise, topic "kotlin" with
    // count 3 gives "#kotlin 3", and with count 0 gives just "#kotlin".
    val label = if (topic.isBlank()) "全部" else "#$topic" + if (count > 0) " $count" else ""
    // clip comes before background so the fill is rounded, and clickable comes before padding so
    // the padding is part of the tap area; the unselected brush uses the same color twice, which
    // gives a flat fill.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (selected) Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary))
                else Brush.linearGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surface))
            )
            .clickable { viewModel.setTopic(topic) }
            .padding(horizontal = 13.dp, vertical = 7.dp),
        color = if (selected) Background else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
        style = MaterialTheme.typography.labelMedium
    )
}
