/*
 * Immutable search screen state: the query, in-progress and has-run flags, results, optional error
 * text and hot-search items.
 */
package com.beltara.app.ui.screens.search

import com.beltara.app.data.remote.HotSearchItemDto
import com.beltara.app.data.remote.TrackDto

data class SearchUiState(
    val query: String = "",
    val searching: Boolean = false,
    val results: List<TrackDto> = emptyList(),
    val searched: Boolean = false,
    val error: String? = null,
    val hot: List<HotSearchItemDto> = emptyList(),
)
