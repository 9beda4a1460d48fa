/*
 * Passes the navigation callback straight to the goodnight wall banner.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.runtime.Composable

@Composable
internal fun GoodnightWallBannerItem(navToWall: () -> Unit) {
    GoodnightWallBanner(navToWall)
}
