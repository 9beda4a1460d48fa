/*
 * Shows the main screen's content area for whichever tab index the shared selectedTab state holds,
 * and passes each tab's screen the navigation callbacks it needs. A caller builds one instance
 * with that state and every navigation lambda, then calls it as a composable with the outer
 * layout's padding. Because invoke reads selectedTab.intValue, any write to it, including the
 * community tab's compose action, recomposes this content and animates to the new tab.
 */
package com.beltara.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import com.beltara.app.ui.screens.community.CommunityScreen
import com.beltara.app.ui.screens.create.StudioScreen
import com.beltara.app.ui.screens.discover.DiscoverScreen
import com.beltara.app.ui.screens.mixer.SoundscapeScreen
import com.beltara.app.ui.screens.profile.ProfileScreen

/**
 * Holds only the references passed in; selectedTab belongs to the caller and is both read and
 * written here.
 */
internal class MainScreenTabContent(
    private val selectedTab: MutableIntState,
    private val navToPlayer: () -> Unit,
    private val navToCategory: (String, String) -> Unit,
    private val navToLogin: () -> Unit,
    private val navToSearch: () -> Unit,
    private val navToCollection: (String) -> Unit,
    private val navToCourse: (String) -> Unit,
    private val navToCheckin: () -> Unit,
    private val navToFocus: () -> Unit,
    private val navToBreathe: () -> Unit,
    private val navToRoutine: () -> Unit,
    private val navToRadio: () -> Unit,
    private val navToWake: () -> Unit,
    private val navToNap: () -> Unit,
    private val navToHotList: () -> Unit,
    private val navToWall: () -> Unit,
    private val navToTopic: (String) -> Unit,
    private val navToUserProfile: (Long) -> Unit,
    private val navToListening: () -> Unit,
    private val navToFeedback: () -> Unit,
    private val navToOffline: () -> Unit,
    private val navToEditProfile: () -> Unit
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * tabContent(innerPadding).
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        // The padding is applied once here, so every tab screen sits inside the caller's insets
        // without handling them itself.
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The holder is remembered outside AnimatedContent so it lives across tab changes; a
            // holder created inside the animated lambda would be made again with each tab's
            // content and would keep no saved state.
            val saveableStateHolder = rememberSaveableStateHolder()

            // Switching from 0 to 3 fades and scales the new tab in from 98.5% over 240 ms while
            // the old tab fades out over 170 ms; writing the index it already holds starts no
            // transition.
            AnimatedContent(
                targetState = selectedTab.intValue,
                transitionSpec = {
                    (fadeIn(animationSpec = tween(240)) + scaleIn(animationSpec = tween(240), initialScale = 0.985f)).togetherWith(
                        fadeOut(animationSpec = tween(170))
                    )
                },
                label = "tabContent"
            ) { tab ->
                // Each tab keeps its own saved UI state across switches
                saveableStateHolder.SaveableStateProvider(tab) {
                    // Any index other than 1 to 4 shows the discover tab, so an out-of-range value
                    // never leaves the screen blank. It is still saved under its own key, separate
                    // from tab 0.
                    when (tab) {
                        // These 17 callbacks are positional, so their order must match
                        // DiscoverScreen's parameter order.
                        0 -> DiscoverScreen(navToPlayer, navToCategory, navToLogin, navToSearch, navToCollection, navToCourse, navToCheckin, navToFocus, navToBreathe, navToRoutine,
                            navToRadio, navToWake, navToNap, navToHotList, navToWall, navToTopic, navToUserProfile)
                        1 -> SoundscapeScreen(onLogin = navToLogin)
                        // Index 2 is the literal the community tab's compose action writes, so
                        // renumbering the tabs means changing that value too.
                        2 -> StudioScreen(onOpenPlayer = navToPlayer)
                        // 社区里的「去创作」切到创作 tab
                        3 -> CommunityScreen(onOpenPlayer = navToPlayer, onComposeClick = { selectedTab.intValue = 2 }, onTopicClick = navToTopic, onAuthorClick = navToUserProfile, onLoginClick = navToLogin)
                        // Named arguments here make the order free, unlike the positional Discover
                        // calls.
                        4 -> ProfileScreen(
                            navToLogin = navToLogin, navToListening = navToListening, navToFeedback = navToFeedback, navToOffline = navToOffline,
                            navToEditProfile = navToEditProfile, navToUserProfile = navToUserProfile, navToCheckin = navToCheckin,
                            navToFocus = navToFocus, navToPlayer = navToPlayer,
                        )
                        else -> DiscoverScreen(navToPlayer, navToCategory, navToLogin, navToSearch, navToCollection, navToCourse, navToCheckin, navToFocus, navToBreathe, navToRoutine,
                            navToRadio, navToWake, navToNap, navToHotList, navToWall, navToTopic, navToUserProfile)
                    }
                }
            }
        }
    }
}
