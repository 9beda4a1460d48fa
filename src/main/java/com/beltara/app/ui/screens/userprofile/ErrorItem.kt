package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState

/** 列表加载失败时显示的错误项，可重新刷新。 */
internal class ErrorItem(
    private val listState: UiState<List<TrackDto>>,
    private val viewModel: UserProfileViewModel,
) : (androidx.compose.foundation.lazy.LazyItemScope, Composer, Int) -> Unit {
    /**
     * Shows the list error message with a retry that calls refresh.
     */
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, composer: Composer, changed: Int) {
    if (changed and 0x11 == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                93224138,
                changed,
                -1,
                "com.beltara.app.ui.screens.userprofile.UserProfileScreen.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:109)",
            )
        }

        // Throws ClassCastException unless listState is UiState.Error. The state is fixed at
        // construction, so a later state needs a new item.
        val message = (listState as UiState.Error).message
        val model = viewModel
        composer.startReplaceGroup(-1515368173)
        // The retry callback is rebuilt only when the model instance changes.
        val modelChanged = composer.changedInstance(model)
        var refreshValue = composer.rememberedValue()
        if (modelChanged || refreshValue === Composer.Empty) {
            refreshValue = RefreshReference(model)
            composer.updateRememberedValue(refreshValue)
        }
        @Suppress("UNCHECKED_CAST")
        val refresh = refreshValue as () -> Unit
        composer.endReplaceGroup()

        ErrorView(message, refresh, Modifier.fillMaxWidth(), composer, 0x180, 0)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}


}
