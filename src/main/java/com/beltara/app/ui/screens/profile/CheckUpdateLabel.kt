/*
 * Picks the Chinese label for a row element from the profile UI state's numeric update-check
 * status. Any value other than 1, 2 or 3 shows the default prompt.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.CheckUpdateLabel(
  uiState: State<ProfileUiState>,
) {
    val updateCheckState = uiState.value.updateCheckState
    // 1 = checking, 2 = up to date, 3 = new version available
    val label = when (updateCheckState) {
    1 -> "检查中…"
    2 -> "已是最新"
    3 -> "发现新版本"
    else -> "检查更新"
    }
    Text(label)
}
