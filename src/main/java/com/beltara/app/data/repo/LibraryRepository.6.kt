package com.beltara.app.data.repo

import com.beltara.app.data.remote.MixerItemDto
import com.beltara.app.data.remote.MixerShareDto
import com.beltara.app.data.remote.MixerShareRequest
import com.beltara.app.data.remote.MixerSharedPresetDto
import com.beltara.app.data.remote.SleepGoalDto
import com.beltara.app.data.remote.SleepGoalRequest
import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.di.AppContainer

/**
 * Each method wraps one call on container.api in apiCall and returns its Result. The repository
 * keeps no state of its own.
 */
class LibraryRepository(private val container: AppContainer) {
    // ---- 调音预设 ------------------------
    suspend fun deleteMixerPreset(id: Long): Result<Unit> =
        apiCall { container.api.deleteMixerPreset(id) }

    // ---- 分享调音（生成分享码 + 预览分享预设）-----------------------------------
    suspend fun shareMixerPreset(name: String, items: List<MixerItemDto>): Result<MixerShareDto> =
        apiCall { container.api.shareMixerPreset(MixerShareRequest(name, items)) }

    // 分享码去掉首尾空白并转为大写后再查询
    suspend fun sharedMixerPreset(code: String): Result<MixerSharedPresetDto> =
        apiCall { container.api.sharedMixerPreset(code.trim().uppercase()) }

    // ---- 睡眠：统计 / 作息目标 ------------------------------------------
    suspend fun sleepStats(): Result<SleepStatsDto> = apiCall { container.api.sleepStats() }
    suspend fun sleepGoal(): Result<SleepGoalDto> = apiCall { container.api.sleepGoal() }
    /**
     * The bedtime string is sent exactly as given. Unlike the share code lookup, it gets no
     * trimming, case change or format check here.
     */
    suspend fun setSleepGoal(bedtime: String): Result<SleepGoalDto> =
        apiCall { container.api.setSleepGoal(SleepGoalRequest(bedtime)) }
}
