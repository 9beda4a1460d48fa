/*
 * Groups a named, described breathing pattern with its ordered phases.
 */
package com.beltara.app.ui.screens.breathe

internal data class BreathMode(
    val key: String,
    val name: String,
    val desc: String,
    val phases: List<BreathPhase>
)
