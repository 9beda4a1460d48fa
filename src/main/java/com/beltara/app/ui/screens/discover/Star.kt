/*
 * Holds one star's position, radius, speed and phase, visible only here.
 */
package com.beltara.app.ui.screens.discover

private data class Star(
    val x: Float,
    val y: Float,
    val r: Float,
    val speed: Float,
    val phase: Float,
)
