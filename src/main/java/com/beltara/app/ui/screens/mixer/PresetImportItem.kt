/*
 * Draws a fixed pill in the theme's secondary color whose only effect is to open the import dialog
 * through shared state.
 */
package com.beltara.app.ui.screens.mixer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 输码导入 pill
internal class PresetImportItem(
    private val showImportDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PresetPill(
            label = "\uD83D\uDD17 输码导入",
            accent = MaterialTheme.colorScheme.secondary,
            onClick = { showImportDialog.value = true })
    }
}
