/*
 * Holds a tab's title and icon, compared by value as a data class.
 */
package com.beltara.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class MainTab(val title: String, val icon: ImageVector)
