/*
 * Shows the listening screen, turning its callbacks into NavHostController calls: closing pops
 * this entry, while playing a track or logging in pushes the player or login route.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.listening.ListeningScreen

internal class ListeningRoute(private val navController: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            ListeningScreen(
                onClose = { navController.popBackStack() },
                onPlayTrack = { navController.navigate("player") },
                onLogin = { navController.navigate("login") }
            )
        }
}
