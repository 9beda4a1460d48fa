package com.beltara.app.ui.screens.focus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Chip that is selected when no sound is chosen; clicking it clears the selection.
internal fun silentSoundItem(soundKey: MutableState<String?>): @Composable LazyItemScope.() -> Unit = {
  SoundChip(
    "静音",
    null,
    null,
    soundKey.value == null,
    { soundKey.value = null },
  )
}
