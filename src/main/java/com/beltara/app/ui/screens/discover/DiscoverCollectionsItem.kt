/*
 * Renders the discover screen's collections section: a header, a short caption and a horizontal
 * row with one card for each entry in data.collections. Each card gets two actions. One opens the
 * collection by passing its key to navToCollection. The other queues all of the collection's
 * tracks in the view model and then calls onOpenPlayer.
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

/** 声音计划区块：横向列出合集卡片，可进入合集详情或整组连播 */
@Composable
internal fun LazyItemScope.DiscoverCollectionsItem(
    data: DiscoverResponse,
    navToCollection: (String) -> Unit,
    viewModel: DiscoverViewModel,
    onOpenPlayer: () -> Unit,
) {
    Column {
        SectionHeader("声音计划")
        Text(
            "按主题编排好的曲目单，一键连播",
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each collection's key is used as the item key, so a card's state stays with its
            // collection when the list changes. Two collections with the same key would make
            // LazyRow throw.
            items(data.collections, key = { it.key }) { c ->
                CollectionCard(
                    c,
                    { navToCollection(c.key) },
                    {
                        // The tracks are handed to playCollection before onOpenPlayer runs, so the
                        // player is opened only after the queue call returns.
                        viewModel.playCollection(c.tracks)
                        onOpenPlayer()
                    },
                )
            }
        }
    }
}
