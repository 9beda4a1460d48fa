/*
 * Maps a list index to a content type, which may be null, by passing the preset at that index to
 * contentType.
 */
package com.beltara.app.ui.screens.mixer

import com.beltara.app.data.remote.MixerPresetDto

internal class PresetItemsTypeLookup(
    private val contentType: (MixerPresetDto) -> Any?,
    private val items: List<MixerPresetDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
