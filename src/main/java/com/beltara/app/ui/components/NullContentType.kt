/*
 * Content-type lookup that returns null for every item, whatever it is.
 */
package com.beltara.app.ui.components

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
