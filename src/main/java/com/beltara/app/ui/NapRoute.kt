/*
 * Shows the nap screen with a single back callback that pops this entry off the NavHostController
 * stack, returning to whatever destination pushed it.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.nap.NapScreen

internal class NapRoute(private val navController: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            NapScreen(
                onBack = { navController.popBackStack() }
            )
        }
}
