/*
 * Renders a small centered caption giving the loaded track count and a sort hint chosen by the
 * current profile tab.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.util.UiState

@Composable
private fun TrackCountHeader(
    listState: UiState<List<TrackDto>>,
    ui: State<UserProfileUiState>
) {
    // Callers must pass UiState.Success; any other state fails this cast with ClassCastException.
    val n = (listState as UiState.Success).data.size
    // Only the exact tab value "tracks" picks the first hint; any other value picks the second.
    val sortHint = if (ui.value.tab == "tracks") "按发布时间排序" else "按收藏时间排序"
    Text(
        "共 $n 条 · $sortHint",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
        textAlign = TextAlign.Center
    )
}
