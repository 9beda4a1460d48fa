package com.beltara.app.ui.screens.routine

/** A single breathing-pattern phase. */
internal data class BPhase(val label: String, val sec: Int, val kind: Kind) {
    /**
     * Only these three kinds exist; the label is free text, independent of kind.
     */
    enum class Kind { IN, HOLD, OUT }
}
