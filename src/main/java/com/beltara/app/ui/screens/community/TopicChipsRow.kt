/*
 * Builds the topic chips from the FeedUiState topic list, with a blank token first for All. The
 * chip whose token equals selectedTopic gets a check icon and the primary-container color. Tapping
 * any chip passes its token to setTopic, so tapping All sends the blank token.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 话题切换：一排可横滑的话题 chip，首项为「全部」。
 * 没有任何话题且未选中话题时整行不显示。
 */
@Composable
internal fun TopicChipsRow(
    uiState: State<FeedUiState>,
    viewModel: CommunityViewModel
) {
    // The row stays visible while a topic is selected, even if the topic list is empty, so All
    // remains available.
    if (uiState.value.topics.isEmpty() && uiState.value.selectedTopic.isBlank()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val tokens = listOf("") + uiState.value.topics.map { it.topic }
        // Each chip is keyed by its own token, except the blank All token, which is keyed as
        // "__all__".
        items(
            tokens,
            key = { it.ifBlank { "__all__" } }
        ) { token ->
            val active = uiState.value.selectedTopic == token
            AssistChip(
                onClick = { viewModel.setTopic(token) },
                label = { Text(if (token.isBlank()) "全部" else "#$token") },
                leadingIcon = {
                    if (active) Icon(Icons.Default.Check, null, Modifier.size(16.dp))
                },
                colors =
                    AssistChipDefaults.assistChipColors(
                        containerColor =
                            if (active) {
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                MaterialTheme.colorScheme.surface
                            }
                    )
            )
        }
    }
}
