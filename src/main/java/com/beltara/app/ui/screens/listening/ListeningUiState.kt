/*
 * Holds the listening screen's statistics load state, which starts as Loading.
 */
package com.beltara.app.ui.screens.listening

import com.beltara.app.data.remote.ListeningStatsDto
import com.beltara.app.util.UiState

data class ListeningUiState(
    val stats: UiState<ListeningStatsDto> = UiState.Loading,
)
