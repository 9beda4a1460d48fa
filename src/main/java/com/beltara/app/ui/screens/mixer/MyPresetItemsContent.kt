/*
 * Draws one saved-preset row in a lazy list by taking the preset at the given index and showing it
 * as a pill that can either apply or remove it.
 */
package com.beltara.app.ui.screens.mixer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.beltara.app.data.remote.MixerPresetDto

internal class MyPresetItemsContent(
    private val items: List<MixerPresetDto>,
    private val viewModel: MixerViewModel,
    private val removeTarget: MutableState<MixerPresetDto?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, because the list lookup throws otherwise.
        val p = items[index]
        MyPresetPill(
            label = p.name,
            onClick = { viewModel.applyPreset(p) },
            onRemove = { removeTarget.value = p },
        )
    }
}
