/*
 * A content-type function that gives every item the same null type.
 */
package com.beltara.app.ui.screens.discover

/** 不区分内容类型，始终返回 null */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
