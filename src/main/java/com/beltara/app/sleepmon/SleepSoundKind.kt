package com.beltara.app.sleepmon

/** 声音片段的粗分类（见 [classify]）。 */
enum class SleepSoundKind(val label: String, val emoji: String) {
    SNORE("疑似鼾声", "😴"),
    TALK("疑似梦话", "💬"),
    NOISE("环境声响", "🔔"),
}
