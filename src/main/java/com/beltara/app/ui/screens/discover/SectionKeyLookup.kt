/*
 * Turns index-only lookups into key(i, items[i]) calls.
 */
package com.beltara.app.ui.screens.discover

class SectionKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
