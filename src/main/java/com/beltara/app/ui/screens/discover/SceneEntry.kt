/*
 * Bundles one scene's title, subtitle, icon and colours with the category key it maps to.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SceneEntry(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val categoryKey: String,
    val colors: List<Color>,
)
