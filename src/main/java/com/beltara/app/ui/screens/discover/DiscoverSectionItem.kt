/*
 * Renders one discover section as a lazy-list item: a header with an "all" link, the dimmed
 * subtitle, then a horizontal row of square track cards. The link navigates using the section's
 * categoryKey and title. Each card starts recommended playback of the section's whole track list
 * at its own index, then opens the player.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beltara.app.data.remote.DiscoverSectionDto
import com.beltara.app.ui.components.SectionHeader
import com.beltara.app.ui.components.SquareTrackCard

internal class DiscoverSectionItem(
    private val section: DiscoverSectionDto,
    private val viewModel: DiscoverViewModel,
    private val onOpenPlayer: () -> Unit,
    private val navToCategory: (String, String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionHeader(section.title) {
                Row(
                    modifier = Modifier.clickable {
                        // Sections without a categoryKey still show the link, but tapping it does
                        // nothing.
                        val cat = section.categoryKey
                        if (cat != null) navToCategory(cat, section.title)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The visible label and the icon's contentDescription use the same text, both
                    // tinted with the theme's primary color.
                    Text("全部", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                    Icon(
                        Icons.Default.ChevronRight,
                        contentDescription = "全部",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(
                section.subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )

            Spacer(Modifier.height(10.dp))

            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                itemsIndexed(
                    items = section.tracks,
                    key = { _, t -> "${section.key}-${t.id}" },
                ) { index, track ->
                    val onTap = remember(viewModel, section.tracks, index, onOpenPlayer) {
                        {
                            viewModel.playRecommended(section.tracks, index)
                            onOpenPlayer()
                        }
                    }
                    SquareTrackCard(track = track, onClick = onTap)
                }
            }
        }
    }
}
