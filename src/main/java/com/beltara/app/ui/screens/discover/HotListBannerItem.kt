/*
 * Passes the navigation callback straight to the hot-list banner.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.runtime.Composable

@Composable
internal fun HotListBannerItem(navToHotList: () -> Unit) {
    HotListBanner(navToHotList)
}
