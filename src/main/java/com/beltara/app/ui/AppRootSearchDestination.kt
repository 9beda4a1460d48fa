/*
 * Shows the search screen, with a back action that pops the stack and a play action that navigates
 * to "player".
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.search.SearchScreen

class AppRootSearchDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // popBackStack returns Boolean, so the () -> Unit annotation makes the lambda return Unit;
        // remember reuses it while navController is unchanged.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        SearchScreen(onBack, onPlayer)
    }
}
