/*
 * Click handler that writes the captured sound's key into the shared selection state.
 */
package com.beltara.app.ui.screens.nap

import androidx.compose.runtime.MutableState
import com.beltara.app.data.remote.MixerSoundDto

internal class SoundSelectAction(
    private val dto: MixerSoundDto,
    private val soundKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { soundKey.value = dto.key }
}
