/*
 * Maps a list index to the key of that collection, using the supplied key function.
 */
package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.CollectionDto

internal class AlbumItemKey(
    private val key: (CollectionDto) -> Any?,
    private val items: List<CollectionDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
