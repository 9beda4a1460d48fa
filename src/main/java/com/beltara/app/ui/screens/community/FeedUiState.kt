/*
 * Screen state for a community feed: the current tab, two track lists that start as Loading, the
 * topics and the selected topic.
 */
package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TopicDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.util.UiState

/**
 * As a data class, it is updated through copy, and equality compares all five fields.
 */
data class FeedUiState(
    val tab: String = "latest",
    val feed: UiState<List<TrackDto>> = UiState.Loading,
    val hot: UiState<List<TrackDto>> = UiState.Loading,
    val topics: List<TopicDto> = emptyList(),
    val selectedTopic: String = "",
)
