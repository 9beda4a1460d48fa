/*
 * Shows the goodnight wall as a navigation destination: back pops the current entry, and a login
 * request pushes the "login" route on top.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.wall.GoodnightWallScreen

/**
 * 晚安墙。
 */
internal class GoodnightWallDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        inner(entry)
    }

    @Composable
    private fun AnimatedContentScope.inner(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        GoodnightWallScreen(
            onBack = { navController.popBackStack() },
            onNavigateLogin = { navController.navigate("login") },
        )
    }
}
