/*
 * Shows the full-width empty-feed placeholder: with no topic selected it invites a first post
 * overall, otherwise it names the selected topic after a # and invites a first post there.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.beltara.app.ui.components.EmptyView

@Composable
internal fun FeedEmptyItem(uiState: State<FeedUiState>) {
    EmptyView(
        if (uiState.value.selectedTopic.isBlank()) {
            "社区还空着，去「创作」发布第一个作品吧"
        } else {
            "#${uiState.value.selectedTopic} 下还没有内容，去「创作」发第一条吧"
        },
        modifier = Modifier.fillMaxWidth()
    )
}
