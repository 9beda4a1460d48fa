/*
 * Renders the heading above a collection's track list: the collection description in dimmed small
 * text, a 6dp gap, then a section title chosen by whether the collection is an album.
 */
package com.beltara.app.ui.screens.collection

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.CollectionDto

internal class CollectionHeaderItem(
    private val data: CollectionDto,
    private val isAlbum: Boolean,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Text(
            text = data.description,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
            lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        // isAlbum only picks between the two fixed labels; the caller decides what counts as an
        // album.
        Text(
            text = if (isAlbum) "专辑曲目" else "编排曲目",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
