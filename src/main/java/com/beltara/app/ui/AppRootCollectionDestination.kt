/*
 * Shows the collection screen for a back-stack entry, with back and player navigation bound to the
 * given controller.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.collection.CollectionScreen

class AppRootCollectionDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing "key" argument becomes an empty string, so CollectionScreen always gets a
        // non-null String.
        val key = entry.arguments?.getString("key") ?: ""
        // remember reuses this callback across recompositions until navController changes, and the
        // () -> Unit type drops popBackStack's Boolean result.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        CollectionScreen(key, onBack, onPlayer)
    }
}
