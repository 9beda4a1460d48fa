/*
 * Describes one creation type: its key, display text and hero emoji.
 */
package com.beltara.app.ui.screens.create

internal data class TypeOption(
    val key: String,
    val label: String,
    val desc: String,
    val heroEmoji: String,
    val heroLine: String,
)
