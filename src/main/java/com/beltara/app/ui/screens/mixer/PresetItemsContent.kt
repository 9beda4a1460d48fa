/*
 * Draws one preset row in a lazy list: the preset at the given index becomes a pill in the primary
 * color that applies it on tap, with no remove action.
 */
package com.beltara.app.ui.screens.mixer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.beltara.app.data.remote.MixerPresetDto

internal class PresetItemsContent(
    private val items: List<MixerPresetDto>,
    private val viewModel: MixerViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val p = items[index]
        PresetPill(
            label = p.name,
            accent = MaterialTheme.colorScheme.primary,
            onClick = { viewModel.applyPreset(p) },
        )
    }
}
