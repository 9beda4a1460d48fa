/*
 * Builds the chip for each index of a lazy list of mixer sounds, with each chip's icon and colours
 * chosen from the sound's key.
 */
package com.beltara.app.ui.screens.focus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.beltara.app.data.remote.MixerSoundDto
import com.beltara.app.ui.components.mixerSoundColors
import com.beltara.app.ui.components.mixerSoundIcon

/**
 * A chip shows as selected when soundKey holds its sound's key, and clicking it writes that key.
 * If two sounds share a key, both chips show as selected. The index must lie within items.
 */
internal fun soundItemContent(
  items: List<MixerSoundDto>,
  soundKey: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val s: MixerSoundDto = items.get(index)
  val name: String = s.name
  val icon: ImageVector = mixerSoundIcon(s.key)
  val colors: List<Color> = mixerSoundColors(s.key)
  SoundChip(
    name,
    icon,
    colors,
    soundKey.value == s.key,
    { soundKey.value = s.key },
  )
}
