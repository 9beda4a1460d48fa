/*
 * Maps a list index to an item key by passing the preset at that index to the key function.
 */
package com.beltara.app.ui.screens.mixer

import com.beltara.app.data.remote.MixerPresetDto

internal class PresetItemsKeyLookup(
    private val key: (MixerPresetDto) -> Any,
    private val items: List<MixerPresetDto>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items [ index ])
    }
}
