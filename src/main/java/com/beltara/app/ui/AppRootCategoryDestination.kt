/*
 * Shows the category screen for a back-stack entry, passing its arguments plus back and player
 * navigation callbacks.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.category.CategoryScreen
import com.beltara.app.ui.screens.discover.categoryNameOf

class AppRootCategoryDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Without a "key" argument the screen opens "sleep", and a missing title is then taken
        // from categoryNameOf of that key.
        val key = entry.arguments?.getString("key") ?: "sleep"
        val title = entry.arguments?.getString("title") ?: categoryNameOf(key)
        // popBackStack returns Boolean, so the explicit () -> Unit type stops the lambda from
        // being inferred as () -> Boolean.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        CategoryScreen(key, title, onBack, onPlayer)
    }
}
