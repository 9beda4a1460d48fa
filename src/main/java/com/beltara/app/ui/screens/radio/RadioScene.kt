/*
 * Holds one radio scene's text, gradient string and vector icon as an immutable value.
 */
package com.beltara.app.ui.screens.radio

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and hashing compare all five fields, including the icon.
 */
internal data class RadioScene(
    val key: String,
    val title: String,
    val subtitle: String,
    val gradient: String,
    val icon: ImageVector,
)
