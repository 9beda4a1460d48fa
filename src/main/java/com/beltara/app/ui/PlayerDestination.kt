/*
 * Shows the player screen as a navigation destination; the radio and user profile destinations
 * push "player", and back pops the top entry to return to them.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.player.PlayerScreen

/**
 * 播放页。
 */
internal class PlayerDestination(private val navController: NavHostController) {
    /**
     * Only forwards to inner.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        inner(entry)
    }

    @Composable
    private fun AnimatedContentScope.inner(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        PlayerScreen(onBack = { navController.popBackStack() })
    }
}
