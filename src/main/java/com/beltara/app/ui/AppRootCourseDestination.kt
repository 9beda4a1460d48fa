/*
 * Shows the course screen for a back-stack entry's "key" argument, with back and player callbacks
 * on the given controller.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.course.CourseScreen

class AppRootCourseDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing "key" becomes an empty string rather than null before it reaches CourseScreen.
        val key = entry.arguments?.getString("key") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // navigate returns Unit, so this lambda needs no explicit type, unlike the popBackStack
        // one above.
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        CourseScreen(key, onBack, onPlayer)
    }
}
