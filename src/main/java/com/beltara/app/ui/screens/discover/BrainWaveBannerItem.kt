/*
 * Wires the brain-wave banner's tap to open the fixed "brainwave" category with its display title.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.runtime.Composable

// region: 导航到脑波分类
@Composable
internal fun BrainWaveBannerItem(navToCategory: (String, String) -> Unit) {
    BrainWaveBanner(
        { navToCategory("brainwave", "脑波助眠") },
    )
}
// endregion
