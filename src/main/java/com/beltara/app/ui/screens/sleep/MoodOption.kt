package com.beltara.app.ui.screens.sleep

/**
 * File-private; equality compares key, emoji and label together, not key alone.
 */
private data class MoodOption(
    val key: String,
    val emoji: String,
    val label: String
)
