/*
 * Turns a list index into a content type, which may be null, by running contentType on the preset
 * at that index.
 */
package com.beltara.app.ui.screens.mixer

import com.beltara.app.data.remote.MixerPresetDto

internal class MyPresetItemsTypeLookup(
    private val contentType: (MixerPresetDto) -> Any?,
    private val items: List<MixerPresetDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
