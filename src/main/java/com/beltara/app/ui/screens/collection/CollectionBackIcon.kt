/*
 * Draws a fixed white left-pointing arrow that mirrors itself in right-to-left layouts. Its
 * accessibility description is "返回", and it takes no parameters.
 */
package com.beltara.app.ui.screens.collection

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 顶部「返回」图标。 */
@Composable
internal fun CollectionBackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "返回",
        tint = Color.White,
    )
}
