package com.beltara.app.ui.screens.category

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.util.UiState

/** 分类页内歌曲列表的加载态状态。 */
data class CategoryUiState(
    val tracks: UiState<List<TrackDto>> = UiState.Loading
)
