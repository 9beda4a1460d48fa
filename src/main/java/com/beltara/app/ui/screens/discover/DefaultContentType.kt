package com.beltara.app.ui.screens.discover

/** LazyListScope.items 的 contentType 参数默认实现（始终返回 null）。 */
private object DefaultContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
