/*
 * Turns an index into a key by passing it and its element to key.
 */
package com.beltara.app.ui.screens.feedback

class FeedbackItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
