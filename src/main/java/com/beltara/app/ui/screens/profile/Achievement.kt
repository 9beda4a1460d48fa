/*
 * Builds the profile's nine badges from an already loaded ProfileUiState, each unlocked by a
 * threshold on its lists or stats. The list is remembered with the state as key, so it is rebuilt
 * only when an unequal state arrives.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * One badge of 我的成就; equality compares all four fields.
 */
internal data class Achievement(val emoji: String, val name: String, val desc: String, val unlocked: Boolean)

/** 成就由资料页已加载的数据点亮：收藏、创作、收听、打卡、专注、邀请。 */
@Composable
internal fun rememberAchievements(ui: ProfileUiState): List<Achievement> = remember(ui) {
    /**
     * Missing sleep stats count as a streak of 0; bestStreak 5 unlocks the 3-day badge but not the
     * 7-day one.
     */
    val streak = ui.sleep?.bestStreak ?: 0
    listOf(
        Achievement("🌙", "初次入梦", "听过第一段声音", ui.history.isNotEmpty()),
        Achievement("❤️", "心动收藏", "收藏 1 段声音", ui.favorites.isNotEmpty()),
        Achievement("📚", "收藏家", "收藏满 10 段", ui.favorites.size >= 10),
        Achievement("✨", "创作者", "发布第一个作品", ui.creations.isNotEmpty()),
        Achievement("🔥", "早睡三天", "连续打卡 3 天", streak >= 3),
        Achievement("🏆", "作息达人", "连续打卡 7 天", streak >= 7),
        Achievement("🍅", "专注一刻", "完成一次专注", (ui.mind?.focus?.sessions ?: 0) > 0),
        Achievement("🫧", "深呼吸", "完成一次呼吸练习", (ui.mind?.breathe?.sessions ?: 0) > 0),
        Achievement("🎁", "好友同眠", "邀请 1 位好友", (ui.invite?.count ?: 0) > 0),
    )
}
