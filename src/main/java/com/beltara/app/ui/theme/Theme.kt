/*
 * Wraps content in Material 3 with one fixed dark color scheme built from the palette constants
 * and appTypography. It then sets the default content color so uncolored text and icons use
 * onBackground. No light or dynamic scheme is chosen, so the look ignores the system setting.
 */
package com.beltara.app.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Secondary and tertiary use Background as their on-colors, giving dark text on those accents;
 * outline is a more opaque white than outlineVariant.
 */
private val DarkColors = darkColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = Color.White,
    secondary = Secondary,
    onSecondary = Background,
    tertiary = Tertiary,
    onTertiary = Background,
    background = Background,
    onBackground = OnBackground,
    surface = Surface,
    onSurface = OnBackground,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = OnBackground,
    outline = Color(0x38FFFFFF),
    outlineVariant = Outline,
    surfaceContainerLowest = Color(0xFF110F1F),
    surfaceContainerLow = Color(0xFF16132A),
    surfaceContainer = Surface,
    surfaceContainerHigh = SurfaceElevated,
    surfaceContainerHighest = Color(0xFF2B2650),
)

@Composable
fun BeltaraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        typography = appTypography,
        content = {
            CompositionLocalProvider(
                LocalContentColor provides DarkColors.onBackground,
                content = { content() }
            )
        }
    )
}
