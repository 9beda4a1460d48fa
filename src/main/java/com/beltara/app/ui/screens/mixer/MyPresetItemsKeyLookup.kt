/*
 * Turns a list index into an item key by running the key function on the preset at that index.
 */
package com.beltara.app.ui.screens.mixer

import com.beltara.app.data.remote.MixerPresetDto

internal class MyPresetItemsKeyLookup(
    private val key: (MixerPresetDto) -> Any,
    private val items: List<MixerPresetDto>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items [ index ])
    }
}
