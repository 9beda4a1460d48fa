package com.beltara.app.ui.screens.listening

import androidx.compose.ui.graphics.Color

/** 时段卡片的一格（DayPartCard 使用）。 */
internal data class DayPart(
    val emoji: String,
    val label: String,
    val range: String,
    val count: Int,
    val colors: List<Color>,
)
