package com.beltara.app.ui.screens.discover

import androidx.compose.runtime.Composable

// region: AI 电台入口条
@Composable
internal fun RadioBannerItem(navToRadio: () -> Unit) {
    // Forwards the tap straight to radio navigation without reading any state.
    RadioBanner(navToRadio)
}
// endregion
