package com.beltara.app.ui.screens.routine

import kotlinx.serialization.Serializable

/** Сериализуемые настройки «своей рутины». */
@Serializable
internal data class CustomRoutineCfg(
    val breatheMode: String = "478",
    val breatheMin: Int = 2,
    val trackId: Long = 0L,
    val timerMin: Int = 30,
)
