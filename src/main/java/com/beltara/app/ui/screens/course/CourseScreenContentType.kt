/*
 * Supplies a per-index content type that reads the item but always returns null.
 */
package com.beltara.app.ui.screens.course

/** itemsIndexed 的默认 contentType：读取该项，但不区分类型。 */
class CourseScreenContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
