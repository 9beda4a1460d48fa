package com.beltara.app.ui.screens.listening

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this file can create or read it.
 */
private data class DayPart(
    val emoji: String,
    val label: String,
    val range: String,
    val count: Int,
    val colors: List<Color>,
)
