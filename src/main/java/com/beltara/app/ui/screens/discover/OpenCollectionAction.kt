/*
 * A callable that opens a collection page by passing the held collection's key to the navigation
 * lambda.
 */
package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.CollectionDto

/** 点击集合：按 key 跳转到集合页。 */
private class OpenCollectionAction(
    private val navToCollection: (String) -> Unit,
    private val collection: CollectionDto,
) : () -> Unit {
    override fun invoke() = navToCollection(collection.key)
}
