/*
 * Draws a white left-arrow icon labelled "返回" for the category screen's back control.
 */
package com.beltara.app.ui.screens.category

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun CategoryBackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "返回", tint = Color.White)
}
