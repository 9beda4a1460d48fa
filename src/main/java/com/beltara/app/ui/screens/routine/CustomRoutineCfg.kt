package com.beltara.app.ui.screens.routine

import kotlinx.serialization.Serializable

/** 可序列化的「自定义仪式」设置。 */
@Serializable
internal data class CustomRoutineCfg(
    val breatheMode: String = "478",
    val breatheMin: Int = 2,
    val trackId: Long = 0L,
    val timerMin: Int = 30,
)
