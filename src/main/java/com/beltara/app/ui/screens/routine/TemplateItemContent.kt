/*
 * Adds one lazy-list item per routine template, each showing a card whose start action runs that
 * template's title, subtitle and steps through the routine engine.
 */
package com.beltara.app.ui.screens.routine

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import com.beltara.app.data.remote.RoutineDto
import com.beltara.app.di.AppContainer

class TemplateItemContent(
    private val items: List<RoutineDto>,
    private val container: AppContainer,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // With no key, items are identified by position; the content-type function yields null for
        // every template, so all items share one type.
        scope.items(
            count = items.size,
            key = null,
            contentType = ItemContentTypeAt(NullResultLambda, items),
        ) { index ->
            val dto = this@TemplateItemContent.items.get(index)
            // Keyed on dto, so a different template at this index gets a new lambda that starts
            // its own steps.
            val onStart: () -> Unit = remember(container, dto) {
                {
                    container.routineEngine.start(
                        title = dto.title,
                        subtitle = dto.subtitle,
                        steps = dto.steps
                    )
                }
            }
            TemplateCard(
                tpl = dto,
                onStart = onStart
            )
        }
    }
}
