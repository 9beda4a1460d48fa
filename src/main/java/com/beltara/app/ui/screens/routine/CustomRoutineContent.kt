/*
 * Adds one lazy-list item that shows the custom routine card, writes each edit into the
 * caller-owned config state, saves it as JSON once loading has finished, and starts a routine
 * built from the config and the sound pool. The three MutableState holders are shared with the
 * caller, and the class itself serves as the list-content builder function.
 */
package com.beltara.app.ui.screens.routine

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.beltara.app.data.remote.RoutineStepDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

internal class CustomRoutineContent(
    private val container: AppContainer,
    private val cfg: MutableState<CustomRoutineCfg>,
    private val soundPool: MutableState<List<TrackDto>>,
    private val cfgLoaded: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            val currentCfg by cfg
            val currentPool by soundPool
            // Keyed only on container: the lambda reads cfg and cfgLoaded through their state
            // holders when called, so it stays current without being recreated.
            val onChange: (CustomRoutineCfg) -> Unit = remember(container) {
                { newCfg: CustomRoutineCfg ->
                    cfg.value = newCfg
                    // The in-memory state always updates, but saving waits until cfgLoaded is
                    // true, so edits made before the stored config arrives are not written back.
                    if (cfgLoaded.value) {
                        // The save runs on the container's coroutine scope rather than a
                        // composition-bound one.
                        container.scope.launch {
                            container.settings.setCustomRoutineJson(cfgJson.encodeToString(value = newCfg))
                        }
                    }
                }
            }
            // Steps: breathing unless off, the chosen sound (or the first one), then the sleep timer.
            val onStart: () -> Unit = remember(container) {
                {
                    // An unmatched trackId falls back to the first sound; an empty pool gives
                    // null, and the sound step is left out.
                    val pick = soundPool.value.find(predicate = { it.id == cfg.value.trackId })
                        ?: soundPool.value.firstOrNull()
                    container.routineEngine.start(
                        title = "我的仪式",
                        subtitle = "呼吸 · 声音 · 定时",
                        steps = buildList {
                            // Minutes become seconds here, so breatheMin 5 gives sec 300.
                            if (cfg.value.breatheMode != "off") add(
                                element = RoutineStepDto(
                                    type = "breathe",
                                    mode = cfg.value.breatheMode,
                                    sec = 60 * cfg.value.breatheMin,
                                    label = breatheModeLabel(cfg.value.breatheMode)
                                )
                            )
                            if (pick != null) add(
                                element = RoutineStepDto(
                                    type = "sound",
                                    label = pick.title,
                                    track = pick
                                )
                            )
                            // The timer step is added unconditionally, so with breatheMode "off"
                            // and an empty pool the routine is a single timer step.
                            add(
                                element = RoutineStepDto(
                                    type = "timer",
                                    min = cfg.value.timerMin,
                                    label = "睡眠定时 " + cfg.value.timerMin + " 分钟"
                                )
                            )
                        }
                    )
                }
            }
            // The card gets values read through the delegates, so this item recomposes when the
            // config or the pool changes.
            CustomRoutineCard(
                cfg = currentCfg,
                soundPool = currentPool,
                onChange = onChange,
                onStart = onStart
            )
        }
    }
}
