/*
 * Shows the offline screen, sending its back action to popBackStack and its play action to the
 * "player" route.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.offline.OfflineScreen

class AppRootOfflineDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The explicit () -> Unit type is needed because popBackStack returns Boolean, and
        // remember keeps one lambda per controller.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        OfflineScreen(onBack, onPlayer)
    }
}
