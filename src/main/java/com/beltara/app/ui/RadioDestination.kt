/*
 * Shows the radio screen as a navigation destination: closing pops its entry, and opening the
 * player pushes "player" on top, so backing out of the player lands here again.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.radio.RadioScreen

/**
 * 电台页。
 */
internal class RadioDestination(private val navController: NavHostController) {
    /**
     * Only forwards the entry to inner, which ignores it.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        inner(entry)
    }

    @Composable
    private fun AnimatedContentScope.inner(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        RadioScreen(
            onClose = { navController.popBackStack() },
            onOpenPlayer = { navController.navigate("player") },
        )
    }
}
