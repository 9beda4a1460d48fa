package com.beltara.app.ui.screens.course

/** itemsIndexed 的 key：把下标映射为按 (下标, 项) 算出的 key。 */
class CourseScreenItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The item is looked up by index, so an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
