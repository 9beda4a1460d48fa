package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/** 当前标签页没有内容时显示的空状态项。 */
internal class EmptyItem(
    private val ui: androidx.compose.runtime.State<UserProfileUiState>,
) : (androidx.compose.foundation.lazy.LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, composer: Composer, changed: Int) {
    if (changed and 0x11 == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                -1535191728,
                changed,
                -1,
                "com.beltara.app.ui.screens.userprofile.UserProfileScreen.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:113)",
            )
        }

        // The tab is read on every composition. Any tab other than "tracks", including "favorites"
        // or an unknown key, shows the favorites empty message.
        com.beltara.app.ui.components.EmptyView(
            if (ui.value.tab == "tracks") "还没有发布过作品" else "还没有收藏的声音",
            Modifier.fillMaxWidth(), composer, 0x30, 0,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}


}
