/*
 * Indexes into the captured list, so an index past its end throws rather than yielding a key.
 */
package com.beltara.app.ui.screens.wall

import com.beltara.app.data.remote.WallMessageDto

/** 按下标取出条目并计算其 key */
internal class WallItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<WallMessageDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
