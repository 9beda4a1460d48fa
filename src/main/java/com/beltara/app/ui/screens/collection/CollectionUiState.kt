/*
 * Collection screen state: detail load result, starting as Loading, plus a login flag, default
 * false.
 */
package com.beltara.app.ui.screens.collection

import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.util.UiState

data class CollectionUiState(
    val detail: UiState<CollectionDto> = UiState.Loading,
    val loggedIn: Boolean = false,
)
