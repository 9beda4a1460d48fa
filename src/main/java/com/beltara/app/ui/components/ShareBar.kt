/*
 * Describes one chart bar; fraction is clamped to 0..1 when drawn.
 */
package com.beltara.app.ui.components

data class ShareBar(
    val label: String,
    val fraction: Float,
    val highlight: Boolean = false,
    val emoji: String = "",
)
