/*
 * Saves a finished breathing session to the library repository under the "breathe" tag.
 */
package com.beltara.app.ui.screens.breathe

import androidx.compose.runtime.MutableIntState

import com.beltara.app.di.AppContainer

internal suspend fun recordBreatheSession(container: AppContainer, mode: BreathMode, minutes: MutableIntState) {
    // The title and the duration both read the current minutes, so 5 minutes records 300 seconds.
    container.libraryRepo.recordMindSession(
        "breathe",
        "${mode.name} · ${minutes.intValue} 分钟",
        minutes.intValue * 60
    )
}
