/*
 * A content-type function that gives every item the same null type.
 */
package com.beltara.app.ui.screens.discover

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
