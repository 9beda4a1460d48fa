/*
 * Shows the sleep check-in screen, turning its back and login callbacks into navigation calls.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beltara.app.ui.screens.sleep.SleepCheckinScreen

internal class SleepCheckinRoute(private val navController: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // Login first pops this entry, then pushes login, so backing out of login skips
            // check-in and lands on the screen below it.
            SleepCheckinScreen(
                onBack = { navController.popBackStack() },
                onLoginClick = {
                    navController.popBackStack()
                    navController.navigate("login")
                }
            )
        }
}
