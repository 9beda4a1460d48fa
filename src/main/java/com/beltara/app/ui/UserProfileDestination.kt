/*
 * Shows another user's public profile, taking the user id from the back stack entry and turning
 * each screen callback into a pop or a pushed route.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.userprofile.UserProfileScreen

/**
 * 他人公开主页。
 */
internal class UserProfileDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        inner(entry)
    }

    @Composable
    private fun AnimatedContentScope.inner(entry: NavBackStackEntry) {
        // No arguments, no "id", or text such as "abc" all give 0L; "42" gives 42L.
        val userId = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        UserProfileScreen(
            userId = userId,
            onClose = { navController.popBackStack() },
            onOpenPlayer = { navController.navigate("player") },
            onRequireLogin = { navController.navigate("login") },
            onOpenUser = { id -> navController.navigate("userprofile/$id") },
            onOpenEdit = { navController.navigate("editprofile") },
        )
    }
}
