package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.data.remote.RecommendResponse
import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.util.UiState

/** Screen state of the discover screen. */
data class DiscoverUiState(
    val discover: UiState<DiscoverResponse> = UiState.Loading,
    /** 每个分类的内容数量，key 为分类标识。 */
    val categoryCounts: Map<String, Int> = emptyMap(),
    val recommend: UiState<RecommendResponse> = UiState.Loading,
    /** 睡眠统计摘要，可能为 null。 */
    val sleepStats: SleepStatsDto? = null,
)
