/*
 * Describes one timed step of a breathing cycle, in whole seconds.
 */
package com.beltara.app.ui.screens.breathe

/** 呼吸阶段：label / 秒数 / 阶段类型（吸气、屏息、呼气） */
internal data class BreathPhase(val label: String, val sec: Int, val kind: Kind) {
    enum class Kind { IN, HOLD, OUT }
}
