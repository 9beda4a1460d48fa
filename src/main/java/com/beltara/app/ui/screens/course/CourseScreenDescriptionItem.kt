/*
 * Renders a collection's description as dimmed small body text, then a 6 dp gap and the course
 * schedule heading, all inside one lazy-list item.
 */
package com.beltara.app.ui.screens.course

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.CollectionDto

@Composable
internal fun LazyItemScope.CourseScreenDescriptionItem(data: CollectionDto) {
    // Alpha 0.72 keeps 72% of onBackground's opacity, so the description reads lighter than the
    // heading below it.
    Text(
        data.description,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
    )
    Spacer(modifier = Modifier.height(6.dp))
    Text("课程安排", style = MaterialTheme.typography.titleMedium)
}
