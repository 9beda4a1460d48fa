/*
 * Maps a list index to its item's key via the key function.
 */
package com.beltara.app.ui.screens.nap

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
