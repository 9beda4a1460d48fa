/*
 * Holds fixed lazy-list items for the hot list screen's loading, empty and footer states, each
 * kept as one shared composable lambda.
 */
package com.beltara.app.ui.screens.hotlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.SkeletonList

/**
 * The loading item shows six skeleton rows whatever the list length. The footer uses labelSmall
 * text at 40% of onBackground alpha, with 20dp by 14dp padding.
 */
object HotListScreenParts {

    // Loading placeholder rows
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        SkeletonList(6)
    }

    /**
     * The empty message fills the width and, unlike the footer, gets no padding here.
     */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyView("\u699c\u5355\u8fd8\u6ca1\u70ed\u8d77\u6765\uff0c\u5148\u53bb\u542c\u70b9\u4ec0\u4e48\u5427", Modifier.fillMaxWidth())
    }

    // Footer explaining how the ranking is computed
    internal val rankingRuleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u70ed\u5ea6 = \u70b9\u8d5e \u00d73 + \u64ad\u653e\u91cf \u00b7 \u6bcf\u592900\u70b9\u540e\u751f\u6210\u65b0\u699c\u5355",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        )
    }
}
