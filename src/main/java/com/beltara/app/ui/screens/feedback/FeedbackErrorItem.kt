/*
 * Renders the current error message as a small error-coloured text line inside a lazy list item,
 * reading a state that the caller shares with whatever code sets the error.
 */
package com.beltara.app.ui.screens.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 错误文案条 — LazyItemScope receiver,
 * `item { with(FeedbackErrorItem(errorState)) { Content() } }`
 */
internal class FeedbackErrorItem(
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null error renders as an empty Text.
        Text(
            errorState.value ?: "",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
