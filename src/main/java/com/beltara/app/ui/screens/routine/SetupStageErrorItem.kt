/*
 * Adds one lazy-list item showing the load error, or fixed fallback text when the error is null.
 */
package com.beltara.app.ui.screens.routine

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltara.app.data.remote.RoutineDto
import com.beltara.app.ui.components.ErrorView

// Error item: the message, and a retry that clears the templates and the error.
internal class SetupStageErrorItem(
    private val loadError: MutableState<String?>,
    private val templates: MutableState<List<RoutineDto>?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            // The error is shown only when non-null; otherwise the fixed text appears.
            ErrorView(loadError.value ?: "暂时没有仪式模板", onRetry = remember {
                {
                    // Retry only resets both states to null; any reload has to come from code
                    // watching them.
                    templates.value = null
                    loadError.value = null
                }
            })
        }
    }
}
