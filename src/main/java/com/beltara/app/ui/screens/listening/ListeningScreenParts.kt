/*
 * Supplies the listening screen's shared composable pieces as lambdas: a back-arrow icon, a
 * centered footer line, and an 18dp white share icon. The footer has a LazyItemScope receiver, so
 * it can only run inside a lazy list item. The footer colour and text style come from
 * MaterialTheme, so they follow the enclosing theme.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Each field is a mutable var on a single shared object, so reassigning one changes it for every
 * caller. These fields are not Compose state, so a new lambda does not trigger recomposition on
 * its own. It is picked up only where composition next reads the field.
 */
internal object ListeningScreenParts {
    // Back button icon
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "\u8fd4\u56de",
        )
    }

    // Footer line at the end of the list
    internal var footerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u6bcf\u4e00\u6b21\u6536\u542c\uff0c\u90fd\u662f\u7ed9\u751f\u6d3b\u7559\u7684\u4e00\u6bb5\u7a7a\u767d \ud83c\udfa7",
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Share icon for the listening report
    internal var shareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Share,
            contentDescription = "\u5206\u4eab\u8046\u542c\u62a5\u544a",
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.8f),
        )
    }
}
