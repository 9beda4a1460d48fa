/*
 * Feeds the routine engine's observed state into a routine entry card and reads it during
 * composition, so state changes recompose the card.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

import com.beltara.app.player.RoutineEngine

/** 例程入口卡：阶段、标题、当前步骤，呼吸阶段另附剩余秒数。 */
internal class RoutineEntryItem(
    private val navToRoutine: () -> Unit,
    private val routinePhase: State<RoutineEngine.State>,
    private val routineRemain: State<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val routine by routinePhase
        val routineRem by routineRemain
        // stepIndex is treated as one-based: index 2 shows steps[1], and 0 or an out-of-range
        // index yields an empty label. Outside BREATHE, the remaining time is passed as -1.
        RoutineEntryCard(
            phase = routine.phase,
            title = routine.title,
            currentStepLabel = routine.steps.getOrNull(routine.stepIndex - 1)?.label.orEmpty(),
            stepRemainSec = if (routine.phase == RoutineEngine.Phase.BREATHE) routineRem else -1,
            onOpen = navToRoutine,
        )
    }
}
