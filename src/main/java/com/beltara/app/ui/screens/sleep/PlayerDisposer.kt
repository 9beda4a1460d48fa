/*
 * Releases the given MediaPlayer when Compose disposes the effect that returns this result, so the
 * player's resources end with that effect.
 */
package com.beltara.app.ui.screens.sleep

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class PlayerDisposer(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer
) : DisposableEffectResult {
    // Release failures are swallowed so disposal never throws.
    override fun dispose() {
        runCatching { player.release() }
    }
}
