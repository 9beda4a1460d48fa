/*
 * Defines the app's dark palette as top-level colors, maps category keys to two-stop gradient
 * pairs, and picks a Chinese greeting and subtitle from the current hour. The subtitle is chosen
 * by matching the greeting's exact text, so the two functions must be edited together.
 */
package com.beltara.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── 品牌色 ──
val Primary = Color(0xFF8B7CF8)
val PrimaryContainer = Color(0xFF3B3270)
val OnPrimary = Color.White
val Secondary = Color(0xFF4DD6C4)
val Tertiary = Color(0xFFF0A8C0)

// ── 背景层级 ──
val Background = Color(0xFF0E0C1A)       // 深空底色
val BackgroundTop = Color(0xFF15122A)
val Surface = Color(0xFF1A1730)
val SurfaceElevated = Color(0xFF241F42)  // 悬浮表面

// ── 文字色 ──
val OnBackground = Color(0xFFF0EEFA)
val Outline = Color(0x14FFFFFF)

// ── 分类渐变色 ─────────────────────
val SleepColors = listOf(Color(0xFF312E81), Color(0xFF7C5CFF))       // 睡眠
val NoiseColors = listOf(Color(0xFF0F3D47), Color(0xFF2BB3C9))       // 白噪音
val NatureColors = listOf(Color(0xFF14532D), Color(0xFF43A06E))      // 自然
val MeditationColors = listOf(Color(0xFF78350F), Color(0xFFD98A3D))  // 冥想
val MusicColors = listOf(Color(0xFF4A1042), Color(0xFFC2477E))       // 音乐
val StoryColors = listOf(Color(0xFF4C2A85), Color(0xFF9F7AEA))       // 故事
val AsmrColors = listOf(Color(0xFF5B2150), Color(0xFFE879A9))        // ASMR
val FocusColors = listOf(Color(0xFF1E293B), Color(0xFF6E8BAA))       // 专注
val BrainwaveColors = listOf(Color(0xFF1B1464), Color(0xFF7C5CFF))   // 脑波
val DefaultColors = listOf(Color(0xFF27272A), Color(0xFF5B5B66))      // 默认

/**
 * Each pair runs from a dark stop to a light stop; null or any unlisted key falls back to
 * DefaultColors.
 */
fun categoryColors(categoryKey: String?): List<Color> = when (categoryKey) {
    "sleep" -> SleepColors
    "whitenoise" -> NoiseColors
    "nature" -> NatureColors
    "music" -> MusicColors
    "meditation" -> MeditationColors
    "asmr" -> AsmrColors
    "focus" -> FocusColors
    "story" -> StoryColors
    "brainwave" -> BrainwaveColors
    else -> DefaultColors
}

/**
 * Reads the hour in the default time zone on every call. Hours 0–4 and 23 share the late-night
 * text; for example, hour 13 passes the earlier checks and meets `hour < 14`, giving 中午好.
 */
fun timeGreeting(): String {
    val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    return when {
        hour < 5 -> "夜深了"
        hour < 9 -> "早上好"
        hour < 12 -> "上午好"
        hour < 14 -> "中午好"
        hour < 18 -> "下午好"
        hour < 23 -> "晚上好"
        else -> "夜深了"
    }
}

/**
 * Calls timeGreeting again and matches its return strings. 晚上好 has no case and takes the else
 * subtitle, as would any greeting text renamed there.
 */
fun timeGreetingSubtitle(): String = when (timeGreeting()) {
    "夜深了" -> "放下手机，让声音哄你入睡"
    "早上好" -> "用一段自然声，开启今天"
    "上午好" -> "来点白噪音，专注此刻"
    "中午好" -> "来点白噪音，专注此刻"
    "下午好" -> "小憩片刻，听听风声"
    else -> "今晚也早点休息吧"
}
