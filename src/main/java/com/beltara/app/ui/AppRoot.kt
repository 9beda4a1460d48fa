/*
 * Builds the app's top-level navigation. AppRoot creates one NavController, registers a route
 * string for each screen with shared enter and exit transitions, and hands the controller to each
 * destination wrapper so it can navigate on its own. MainScreen is the body of the home route. It
 * reads the app container from the application object and collects player state to show a mini
 * player above a five-tab bottom bar. It checks once for an update and shows a dialog until that
 * is dismissed, then passes the chosen tab index and every navigation callback to
 * MainScreenTabContent.
 */
package com.beltara.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beltara.app.BeltaraApp
import com.beltara.app.ShortcutRouter
import com.beltara.app.data.remote.VersionInfoDto
import com.beltara.app.ui.components.AddToPlaylistHost
import com.beltara.app.ui.components.MiniPlayerBar
import com.beltara.app.ui.screens.routine.RoutineScreen
import com.beltara.app.ui.screens.wake.WakeScreen
import com.beltara.app.ui.theme.BackgroundTop
import com.beltara.app.ui.theme.Background
import com.beltara.app.ui.update.UpdateDialog

@Composable
fun AppRoot() {
    // Every route below and the playlist host share this one remembered controller, so all
    // navigation goes onto a single back stack.
    val nav = rememberNavController()
    // This is composed beside NavHost rather than inside a route, so it does not belong to any one
    // destination; its login request pushes the same "login" route that is registered below.
    AddToPlaylistHost(navToLogin = { nav.navigate("login") })
    // Navigate to a pending shortcut route once, on first composition.
    LaunchedEffect(Unit) {
        // LaunchedEffect runs after the first composition, so NavHost has already set its graph by
        // then. A null from consume skips navigation. A returned route must match one of the
        // patterns registered below, or navigate throws IllegalArgumentException.
        ShortcutRouter.consume()?.let { nav.navigate(it) }
    }
    // The slide lambdas get the content's full height and use one twenty-second of it. For
    // example, content 2200 px tall enters from 100 px below while it fades in. Pop exit moves the
    // same 100 px downward as it fades out.
    NavHost(
        navController = nav,
        startDestination = "main",
        enterTransition = { fadeIn(tween(280)) + slideInVertically(tween(320)) { it / 22 } },
        exitTransition = { fadeOut(tween(210)) },
        popEnterTransition = { fadeIn(tween(280)) },
        popExitTransition = { fadeOut(tween(210)) + slideOutVertically(tween(320)) { it / 22 } },
    ) {
        // The receiver here is the AnimatedContentScope and it is the NavBackStackEntry; both are
        // passed on to the route's Content.
        composable("main") { HomeRoute(nav).Content(this, it) }
        composable("feedback") { with(AppRootFeedbackDestination(nav)) { invoke(it) } }
        composable("radio") { with(RadioDestination(nav)) { invoke(it) } }
        composable("login") { with(LoginDestination(nav)) { invoke(it) } }
        composable("player") { with(PlayerDestination(nav)) { invoke(it) } }
        composable("focus") { with(FocusDestination(nav)) { invoke(it) } }
        composable("breathe") { with(BreatheDestination(nav)) { invoke(it) } }
        composable("routine") { RoutineScreen(onBack = { nav.popBackStack() }, onOpenPlayer = { nav.navigate("player") }) }
        composable("wake") { WakeScreen(onClose = { nav.popBackStack() }) }
        composable("nap") { NapRoute(nav).Content(this, it) }
        composable("listening") { ListeningRoute(nav).Content(this, it) }
        composable("sleep-checkin") { SleepCheckinRoute(nav).Content(this, it) }
        // The two path placeholders have no navArgument declarations, so they are string arguments
        // that the destination reads from the back stack entry.
        composable("category/{key}/{title}") { with(AppRootCategoryDestination(nav)) { invoke(it) } }
        composable("search") { with(AppRootSearchDestination(nav)) { invoke(it) } }
        composable("collection/{key}") { with(AppRootCollectionDestination(nav)) { invoke(it) } }
        composable("course/{key}") { with(AppRootCourseDestination(nav)) { invoke(it) } }
        composable("topic/{name}") { with(AppRootTopicDestination(nav)) { invoke(it) } }
        composable("offline") { with(AppRootOfflineDestination(nav)) { invoke(it) } }
        composable("hotlist") { with(AppRootHotListDestination(nav)) { invoke(it) } }
        composable("wall") { with(GoodnightWallDestination(nav)) { invoke(it) } }
        // The id placeholder is a string argument here, even though MainScreen's profile callback
        // takes a Long, because no argument type is declared.
        composable("userprofile/{id}") { with(UserProfileDestination(nav)) { invoke(it) } }
        composable("editprofile") { with(EditProfileDestination(nav)) { invoke(it) } }
    }
}

/**
 * Hosts the five bottom tabs, the mini player and the update prompt; every callback navigates to
 * one destination (see HomeRoute).
 */
@Composable
internal fun MainScreen(
    onLoginClick: () -> Unit,
    onPlayerClick: () -> Unit,
    onCategoryClick: (String, String) -> Unit,
    onSearchClick: () -> Unit,
    onCollectionClick: (String) -> Unit,
    onCourseClick: (String) -> Unit,
    onSleepCheckinClick: () -> Unit,
    onFocusClick: () -> Unit,
    onBreatheClick: () -> Unit,
    onRoutineClick: () -> Unit,
    onRadioClick: () -> Unit,
    onWakeClick: () -> Unit,
    onNapClick: () -> Unit,
    onListeningClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onTopicClick: (String) -> Unit,
    onOfflineClick: () -> Unit,
    onHotlistClick: () -> Unit,
    onWallClick: () -> Unit,
    onUserProfileClick: (Long) -> Unit,
    onEditProfileClick: () -> Unit,
) {
    // Both the container and player state depend on the application object obtained through this
    // context.
    val context = LocalContext.current
    // This cast requires the manifest's application class to be BeltaraApp, or it throws
    // ClassCastException.
    val container = (context.applicationContext as BeltaraApp).container
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // emission recomposes the mini player.
    val playerState by container.playerConnection.state.collectAsStateWithLifecycle()

    // This uses plain remember, not rememberSaveable. After the composition is recreated the value
    // starts as null again, and the effect below runs the check again.
    var updateInfo by remember { mutableStateOf<VersionInfoDto?>(null) }
    // A null result leaves the dialog hidden, so nothing is shown.
    LaunchedEffect(Unit) { updateInfo = container.updateRepo.checkUpdate() }
    // Dismissing the dialog sets this back to null, which removes it until the next check assigns
    // a value.
    updateInfo?.let { UpdateDialog(it) { updateInfo = null } }
    // The list position decides the index stored in selected, so adding or reordering tabs changes
    // what a saved index points to.
    val tabs = listOf(
        MainTab("发现", Icons.Filled.Explore),
        MainTab("声境", Icons.Filled.Tune),
        MainTab("创作", Icons.Filled.AutoAwesome),
        MainTab("社区", Icons.Filled.Forum),
        MainTab("我的", Icons.Filled.Person),
    )
    // Index into tabs, with 0 as the first tab. It is saveable, so the chosen tab survives
    // activity recreation, and MainScreenTabContent's when has to keep the same order as tabs.
    val selected = rememberSaveable { mutableIntStateOf(0) }
    // The Scaffold and NavigationBar below are transparent, so this gradient is what shows behind
    // both the content and the bar.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BackgroundTop, Background)))) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                Column {
                    if (playerState.currentTrack != null) {
                        // Clamping to 1 avoids dividing by zero while the duration is still 0.
                        // Then position 0 gives progress 0, and for example 30000 of 120000 ms
                        // gives 0.25.
                        val duration = playerState.durationMs.coerceAtLeast(1L)
                        MiniPlayerBar(
                            title = playerState.currentTrack?.title ?: "", playing = playerState.isPlaying,
                            progress = playerState.positionMs.toFloat() / duration, onOpen = onPlayerClick,
                            onToggle = { container.playerConnection.togglePlayPause() },
                            track = playerState.currentTrack,
                        )
                    }
                    // A transparent color with zero tonal elevation keeps the bar from painting
                    // over the gradient.
                    NavigationBar(containerColor = Color.Transparent, tonalElevation = 0.dp) {
                        // A tab click only changes the index; it never touches the nav back stack,
                        // and MainScreenTabContent reads the same state object to choose its
                        // content.
                        tabs.forEachIndexed { index, tab ->
                            NavigationBarItem(selected = selected.intValue == index, onClick = { selected.intValue = index }, icon = { Icon(tab.icon, null) }, label = { Text(tab.title) })
                        }
                    }
                }
            },
            containerColor = Color.Transparent
        ) { padding ->
            MainScreenTabContent(
                selected, onPlayerClick, onCategoryClick, onLoginClick, onSearchClick, onCollectionClick, onCourseClick,
                onSleepCheckinClick, onFocusClick, onBreatheClick, onRoutineClick, onRadioClick, onWakeClick, onNapClick,
                onHotlistClick, onWallClick, onTopicClick, onUserProfileClick, onListeningClick, onFeedbackClick,
                onOfflineClick, onEditProfileClick,
            )(padding)
        }
    }
}
