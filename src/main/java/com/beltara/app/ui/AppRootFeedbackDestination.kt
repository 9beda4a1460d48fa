/*
 * Shows the feedback screen, wiring its back action to popBackStack and its login action to the
 * "login" route.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.feedback.FeedbackScreen

class AppRootFeedbackDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The () -> Unit annotation discards popBackStack's Boolean result, and remember reuses
        // the lambda while navController stays the same.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onLogin = remember(navController) { { navController.navigate("login") } }
        FeedbackScreen(onBack, onLogin)
    }
}
