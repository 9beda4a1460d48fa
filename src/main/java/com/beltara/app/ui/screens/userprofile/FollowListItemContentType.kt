package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.FollowUserDto

private class FollowListItemContentType(
    private val items: List<FollowUserDto>,
) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index, like the key lookup.
     */
    override fun invoke(index: Int): Any? {
        // The item is read but no content type is assigned.
        items[index]
        return null
    }
}
