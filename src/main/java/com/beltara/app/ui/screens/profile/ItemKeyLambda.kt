/*
 * Returns key(i, items[i]); an index out of range throws from the list lookup.
 */
package com.beltara.app.ui.screens.profile

internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) =
        key(i, items[i])
}
