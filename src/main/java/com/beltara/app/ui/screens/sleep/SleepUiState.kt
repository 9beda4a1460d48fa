/*
 * Holds the sleep screen's state: loaded stats plus flags for check-in and goal saves in progress.
 */
package com.beltara.app.ui.screens.sleep

import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.util.UiState

data class SleepUiState(
    val stats: UiState<SleepStatsDto> = UiState.Loading,
    val submitting: Boolean = false,
    val justCheckedIn: Boolean = false,
    val savingGoal: Boolean = false,
    // 打卡失败的提示，界面弹一次 Toast
    val message: String? = null,
)
