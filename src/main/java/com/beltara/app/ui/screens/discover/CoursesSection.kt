/*
 * Draws the meditation-course section: a header, a subtitle and a horizontally scrolling row of
 * course cards taken from data.courses. Tapping a card navigates by its key. Its play action
 * passes the course tracks to the view model and then calls onOpenPlayer.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.ui.components.SectionHeader

/** 冥想课堂：CollectionDto 列表（CourseCard，横向滚动） */
internal class CoursesSection(
    private val data: DiscoverResponse,
    private val navToCourse: (String) -> Unit,
    private val viewModel: DiscoverViewModel,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With an empty list, the header and subtitle still show above an empty row.
        val courses = data.courses
        Column {
            SectionHeader(title = "冥想课堂")
            // The subtitle is dimmed to 70% alpha of the onBackground color.
            Text(
                text = "每天一段引导，按天打卡循序渐进",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                modifier = Modifier.padding(top = 2.dp),
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by c.key keeps each card's item state when courses reorder; duplicate
                // keys make LazyRow throw.
                items(courses, key = { it.key }) { c ->
                    CourseCard(
                        c,
                        { navToCourse(c.key) },
                        {
                            // Tracks are handed over before the player is opened.
                            viewModel.playCollection(c.tracks)
                            onOpenPlayer()
                        },
                    )
                }
            }
        }
    }
}
