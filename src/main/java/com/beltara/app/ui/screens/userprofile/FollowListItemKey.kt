/*
 * Produces the lazy-list key for an index by passing both the index and the item at that index to
 * the supplied key function.
 */
package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.FollowUserDto

private class FollowListItemKey(
    private val key: (index: Int, item: FollowUserDto) -> Any,
    private val items: List<FollowUserDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
