package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Places ListeningEntryCard as a lazy list item; navigation passes straight through.
 */
@Composable
fun LazyItemScope.ListeningEntryItem(navToListening: () -> Unit) {
    ListeningEntryCard(navToListening)
}
