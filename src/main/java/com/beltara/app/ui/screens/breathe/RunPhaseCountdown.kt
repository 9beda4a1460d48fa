/*
 * Counts one phase down second by second into shared remaining-time state.
 */
package com.beltara.app.ui.screens.breathe

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

internal suspend fun runPhaseCountdown(dur: Int, phaseRemain: MutableIntState) {
    // With dur 3 this shows 3, 2, 1 and never 0; zero or negative returns at once.
    for (i in dur downTo 1) {
        phaseRemain.intValue = i
        delay(1000L)
    }
}
