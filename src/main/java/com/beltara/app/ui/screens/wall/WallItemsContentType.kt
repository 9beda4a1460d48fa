/*
 * Adapts a per-item content-type function to an index-based one over the captured message list.
 */
package com.beltara.app.ui.screens.wall

import com.beltara.app.data.remote.WallMessageDto

internal class WallItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<WallMessageDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
