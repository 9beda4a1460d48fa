/*
 * Composable item body that passes the element at index to FeedbackCard.
 */
package com.beltara.app.ui.screens.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beltara.app.data.remote.FeedbackDto

class FeedbackItemContentLambda(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-FeedbackDto element, including null, throws ClassCastException.
        val item = items[index] as FeedbackDto
        FeedbackCard(item)
    }
}
