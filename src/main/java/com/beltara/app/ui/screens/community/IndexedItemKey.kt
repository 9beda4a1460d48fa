package com.beltara.app.ui.screens.community

/** 以 (index, item) 计算带 index 的列表项 key。 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * An index outside items throws. The key function receives both the index and its item.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
