/*
 * Icon and colour lookups shared by the screens: category keys (and the icon names the server uses
 * for collections), mixer sound keys, plus the haptic tap and the press-scale click modifier.
 */
package com.beltara.app.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.EmojiNature
import androidx.compose.material.icons.filled.Forest
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.ModeFanOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.Water
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import com.beltara.app.ui.theme.AsmrColors
import com.beltara.app.ui.theme.BrainwaveColors
import com.beltara.app.ui.theme.FocusColors
import com.beltara.app.ui.theme.MeditationColors
import com.beltara.app.ui.theme.MusicColors
import com.beltara.app.ui.theme.NatureColors
import com.beltara.app.ui.theme.NoiseColors
import com.beltara.app.ui.theme.SleepColors
import com.beltara.app.ui.theme.StoryColors

/** 分类 key（见 ui/theme/Color.kt）或服务端图标名 → 图标；未知时为月亮。 */
fun categoryIcon(key: String?): ImageVector = when (key) {
    "sleep", "bedtime" -> Icons.Filled.Bedtime
    "nights_stay" -> Icons.Filled.NightsStay
    "whitenoise", "graphic_eq" -> Icons.Filled.GraphicEq
    "nature", "park" -> Icons.Filled.Park
    "music", "music_note" -> Icons.Filled.MusicNote
    "meditation", "self_improvement" -> Icons.Filled.SelfImprovement
    "asmr", "hearing" -> Icons.Filled.Hearing
    "focus", "center_focus_strong" -> Icons.Filled.CenterFocusStrong
    "story", "auto_stories" -> Icons.Filled.AutoStories
    "brainwave", "waves" -> Icons.Filled.Waves
    "spa" -> Icons.Filled.Spa
    "psychology" -> Icons.Filled.Psychology
    else -> Icons.Filled.Bedtime
}

/** 混音音源 key → 图标（key 见 FocusViewModel / NapViewModel 的音源顺序）。 */
fun mixerSoundIcon(key: String): ImageVector = when (key) {
    "white" -> Icons.Filled.GraphicEq
    "brown" -> Icons.Filled.Grain
    "pink" -> Icons.Filled.BlurOn
    "rain" -> Icons.Filled.Umbrella
    "sunshower" -> Icons.Filled.WbSunny
    "thunder" -> Icons.Filled.Thunderstorm
    "drips" -> Icons.Filled.WaterDrop
    "stream" -> Icons.Filled.Water
    "waves" -> Icons.Filled.Waves
    "boat" -> Icons.Filled.Sailing
    "forest" -> Icons.Filled.Forest
    "meadow" -> Icons.Filled.Grass
    "birds" -> Icons.Filled.EmojiNature
    "crickets" -> Icons.Filled.NightsStay
    "wind" -> Icons.Filled.Air
    "fire" -> Icons.Filled.LocalFireDepartment
    "fan" -> Icons.Filled.ModeFanOff
    "train" -> Icons.Filled.Train
    "teahouse" -> Icons.Filled.LocalCafe
    "hammock" -> Icons.Filled.Weekend
    "purr" -> Icons.Filled.Pets
    "piano" -> Icons.Filled.Piano
    "musicbox" -> Icons.Filled.MusicNote
    "chimes" -> Icons.Filled.NotificationsActive
    "bowl" -> Icons.Filled.Toll
    "om" -> Icons.Filled.SelfImprovement
    else -> Icons.Filled.GraphicEq
}

/** 混音音源 key → 两段渐变色，按声音的类别借用分类配色。 */
fun mixerSoundColors(key: String): List<Color> = when (key) {
    "white", "brown", "pink" -> NoiseColors
    "fan", "train" -> FocusColors
    "rain", "sunshower", "drips", "stream", "waves", "boat", "thunder" -> BrainwaveColors
    "forest", "meadow", "birds", "crickets", "wind" -> NatureColors
    "fire", "teahouse", "hammock" -> MeditationColors
    "purr" -> AsmrColors
    "piano", "musicbox" -> MusicColors
    "chimes", "bowl", "om" -> StoryColors
    else -> SleepColors
}

/** 轻触震动反馈。 */
fun View.hapticTap() {
    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

/** 点击 + 按下时轻微缩小（0.97）。 */
fun Modifier.pressScaleClickable(onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "pressScale")
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}
