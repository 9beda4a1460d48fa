package com.beltara.app.ui.screens.userprofile

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** 个人主页列表的头部卡片项。 */
internal class ProfileHeroItem(
    private val onClose: () -> Unit,
    private val viewModel: UserProfileViewModel,
    private val navToLogin: () -> Unit,
    private val navToEditProfile: () -> Unit,
    private val ui: androidx.compose.runtime.State<UserProfileUiState>,
) : (androidx.compose.foundation.lazy.LazyItemScope, Composer, Int) -> Unit {
    /**
     * Draws the hero card from the current ui state; the lazy item scope is not used.
     */
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, composer: Composer, changed: Int) {
    // When the composer allows skipping and the changed flags report no change, the whole body is
    // skipped and the previous output is kept.
    if (changed and 0x11 == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        // Trace events are only emitted while a trace is running, and each start must be paired
        // with the end below.
        if (isTraceInProgress()) {
            traceEventStart(
                -570694133,
                changed,
                -1,
                "com.beltara.app.ui.screens.userprofile.UserProfileScreen.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:81)",
            )
        }

        val uiState = ui.value

        val onCloseAction = onClose

        // 回调按 viewModel（及登录跳转）记忆，避免每次重组都新建
        composer.startReplaceGroup(-1515405613)
        // Rebuilt only when viewModel is a different instance or nothing has been remembered yet.
        val refreshChanged = composer.changedInstance(viewModel)
        var refreshValue = composer.rememberedValue()
        if (refreshChanged || refreshValue === Composer.Empty) {
            refreshValue = viewModel::refresh
            composer.updateRememberedValue(refreshValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onRefresh = refreshValue as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1515403897)
        // The follow lambda captures both viewModel and navToLogin, so it is rebuilt when either
        // changes. Keying it on viewModel alone would keep a stale login callback.
        val followChanged = composer.changedInstance(viewModel) or composer.changed(navToLogin)
        val model = viewModel
        val loginCallback = navToLogin
        var followValue = composer.rememberedValue()
        if (followChanged || followValue === Composer.Empty) {
            followValue = { model.toggleFollow(loginCallback) }
            composer.updateRememberedValue(followValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onFollow = followValue as () -> Unit
        composer.endReplaceGroup()

        val onEdit = navToEditProfile

        composer.startReplaceGroup(-1515399877)
        val tabChanged = composer.changedInstance(viewModel)
        var tabValue = composer.rememberedValue()
        if (tabChanged || tabValue === Composer.Empty) {
            tabValue = viewModel::setTab
            composer.updateRememberedValue(tabValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onTab = tabValue as (String) -> Unit
        composer.endReplaceGroup()

        // onClose and navToEditProfile are passed straight through without being remembered.
        ProfileHeroCard(uiState, onCloseAction, onRefresh, onFollow, onEdit, onTab, composer, 0)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}


}
