/*
 * Shows the hot list screen, wiring its back action to popBackStack and its play action to the
 * "player" route.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.hotlist.HotListScreen

class AppRootHotListDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Keyed on navController, remember gives HotListScreen the same lambda on each
        // recomposition and rebuilds it only when the controller changes.
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        HotListScreen(onBack, onPlayer)
    }
}
