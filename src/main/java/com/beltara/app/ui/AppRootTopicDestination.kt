/*
 * Shows a community topic screen named by the entry's "name" argument, with callbacks to go back,
 * open the player or open a user's profile.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beltara.app.ui.screens.community.TopicScreen

class AppRootTopicDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing "name" argument becomes an empty string.
        val name = entry.arguments?.getString("name") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPlayer = remember(navController) { { navController.navigate("player") } }
        // The user id is put into the route path, so id 42 navigates to "userprofile/42"; remember
        // keeps this lambda while navController is unchanged.
        val onUserClick = remember(navController) {
            { userId: Long -> navController.navigate("userprofile/$userId") }
        }
        TopicScreen(name, onBack, onPlayer, onUserClick)
    }
}
