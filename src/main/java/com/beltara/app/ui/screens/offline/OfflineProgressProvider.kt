/*
 * Hands out a fixed progress value, captured at construction, as a no-argument function.
 */
package com.beltara.app.ui.screens.offline

internal class OfflineProgressProvider(private val prog: Float) : () -> Float {
    override fun invoke(): Float = prog
}
