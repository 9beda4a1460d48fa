package com.beltara.app.ui.screens.sleep

/**
 * Equality compares key, emoji and label together, not key alone.
 */
internal data class MoodOption(
    val key: String,
    val emoji: String,
    val label: String
)
