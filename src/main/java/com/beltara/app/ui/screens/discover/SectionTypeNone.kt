package com.beltara.app.ui.screens.discover

/**
 * Content-type lookup where every item shares the null type.
 */
class SectionTypeNone(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read so an invalid index still fails; no content type is used
        items[i]
        return null
    }
}
