package com.beltara.app.ui.components

import com.beltara.app.data.remote.TrackDto
import kotlinx.coroutines.flow.MutableStateFlow

// Holder global: faixa pendente para "adicionar à playlist"; null quando fechado.
object AddToPlaylist {
    /**
     * Setting a value equal to the current one emits nothing to collectors.
     */
    val track = MutableStateFlow<TrackDto?>(null)
    fun show(t: TrackDto) { track.value = t }
    fun dismiss() { track.value = null }
}
