/*
 * The service's published status: Idle, or Monitoring with start time, kept-segment count and last
 * segment time.
 */
package com.beltara.app.sleepmon

/** 睡眠监测的运行状态。 */
sealed interface SleepMonitorState {
    data object Idle : SleepMonitorState
    data class Monitoring(
        val startedAt: Long,
        val segmentCount: Int,
        val lastSegmentAt: Long,
    ) : SleepMonitorState
}
