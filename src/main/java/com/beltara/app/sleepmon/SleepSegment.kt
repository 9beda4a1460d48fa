package com.beltara.app.sleepmon

import kotlinx.serialization.Serializable

/** One stored sound segment. */
@Serializable
data class SleepSegment(
    val file: String,
    val startMs: Long,
    val durationMs: Long,
    val peakDb: Float,
    val zcr: Float,
    /** Loudness envelope: the writer's 0–99 levels, comma-separated; empty by default. */
    val env: String = "",
) {
    /**
     * Derived on each read and not serialized, so threshold changes reclassify stored segments.
     */
    val kind: SleepSoundKind get() = classify(zcr, peakDb)
}
