/*
 * Draws the chip for the mixer sound at the given index. Its icon and colors come from the sound's
 * key, and it is selected when the shared key equals that key. Clicking it stores the key.
 */
package com.beltara.app.ui.screens.nap

import com.beltara.app.ui.screens.focus.SoundChip
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltara.app.data.remote.MixerSoundDto
import com.beltara.app.ui.components.mixerSoundColors
import com.beltara.app.ui.components.mixerSoundIcon

/** 其余 N 项: 实际 mixer 音源。 */
@Composable
internal fun LazyItemScope.SoundItemContent(
    items: List<MixerSoundDto>,
    soundKey: MutableState<String?>,
    index: Int,
) {
    val dto = items[index]
    val name = dto.name
    val iconRes = mixerSoundIcon(dto.key)
    val palette = mixerSoundColors(dto.key)
    val selected = soundKey.value == dto.key
    // Remembered per state and item, so the same handler instance is kept across recompositions.
    val onClick = remember(soundKey, dto) { SoundSelectAction(dto, soundKey) }
    SoundChip(
        name,
        iconRes,
        palette,
        selected,
        onClick,
    )
}
