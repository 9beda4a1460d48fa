/*
 * Draws the mute chip, which is selected while the shared key is null. Clicking it sets the key
 * back to null.
 */
package com.beltara.app.ui.screens.nap

import com.beltara.app.ui.screens.focus.SoundChip
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 第一项: 静音 (soundKey == null）。 */
@Composable
internal fun LazyItemScope.SilentSoundItem(
    soundKey: MutableState<String?>,
) {
    val selected = soundKey.value == null
    SoundChip(
        "静音",
        null,
        null,
        selected,
        { soundKey.value = null },
    )
}
