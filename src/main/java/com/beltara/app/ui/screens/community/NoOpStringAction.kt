/*
 * A shared handler that accepts a string and ignores it.
 */
package com.beltara.app.ui.screens.community

internal object NoOpStringAction : (String) -> Unit {
    override fun invoke(tag: String) = Unit
}
