/*
 * Maps a list index to the content type of that collection.
 */
package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.CollectionDto

internal class AlbumContentType(
    private val contentType: (CollectionDto) -> Any?,
    private val items: List<CollectionDto>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
