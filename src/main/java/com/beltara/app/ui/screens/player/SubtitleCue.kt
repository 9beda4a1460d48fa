/*
 * Holds one subtitle line with its start and end times in seconds.
 */
package com.beltara.app.ui.screens.player

internal data class SubtitleCue(
    val text: String,
    val startSec: Float,
    val endSec: Float,
)
