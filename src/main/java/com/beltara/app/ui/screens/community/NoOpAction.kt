/*
 * A shared handler that takes nothing and does nothing.
 */
package com.beltara.app.ui.screens.community

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
