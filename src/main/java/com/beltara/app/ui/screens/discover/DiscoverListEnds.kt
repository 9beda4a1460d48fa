/*
 * Defines stateless composable item lambdas for the discover screen's lazy list: a 16.dp top gap,
 * a centered footer line and a matching 16.dp bottom gap. As top-level vals, each lambda is built
 * once and fits the content parameter of a lazy list item, so callers share one instance.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shared list items of the discover screen that capture no state. */
internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(16.dp),
    )
}

/**
 * fillMaxWidth is needed for TextAlign.Center to center across the row. The color tracks the
 * theme's onBackground at 55% alpha, so the footer reads fainter than body text in both light and
 * dark schemes.
 */
internal val footerItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "让声音陪你，做一个好梦 🌙",
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    top = 6.dp,
                    bottom = 8.dp,
                ),
        color =
            MaterialTheme.colorScheme.onBackground.copy(
                alpha = 0.55f,
            ),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Same 16.dp gap as topSpacerItem, kept as its own item.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(16.dp),
    )
}
