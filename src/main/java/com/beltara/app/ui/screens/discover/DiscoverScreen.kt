/*
 * Builds the discover tab as a single LazyColumn and takes no data as parameters, only navigation
 * callbacks. It gets its view model from the application container and collects the discover,
 * recommend, login and nickname flows. It also collects the focus, nap and routine engine flows
 * and the wake settings, and hands these states to the section item classes, so each card reads
 * live values without its own collection. A top spacer and the greeting over a twinkling StarField
 * come first, and the footer and bottom spacer come last. Everything between them depends on
 * whether the discover data is loading, failed or loaded.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState
import kotlin.math.sin
import kotlin.random.Random

/**
 * 发现页（首页第一个 tab）：问候与星空、搜索、打卡、每日一句、睡前仪式、推荐、电台、身心时刻、分类、
 * 声音计划 / 冥想课堂 / 故事专辑、服务端分区、热榜与晚安墙入口。
 */
@Composable
fun DiscoverScreen(
    onOpenPlayer: () -> Unit,
    navToCategory: (String, String) -> Unit,
    navToLogin: () -> Unit,
    navToSearch: () -> Unit,
    navToCollection: (String) -> Unit,
    navToCourse: (String) -> Unit,
    navToCheckin: () -> Unit,
    navToFocus: () -> Unit,
    navToBreathe: () -> Unit,
    navToRoutine: () -> Unit,
    navToRadio: () -> Unit,
    navToWake: () -> Unit,
    navToNap: () -> Unit,
    navToHotList: () -> Unit,
    navToWall: () -> Unit,
    navToTopic: (String) -> Unit,
    navToUserProfile: (Long) -> Unit,
) {
    val context = LocalContext.current
    // The cast to BeltaraApp means the application class must be BeltaraApp, or this line throws
    // ClassCastException at first composition.
    val container = (context.applicationContext as BeltaraApp).container
    // The factory lambda runs only when no DiscoverViewModel exists yet for this owner, so the
    // container is captured once and later recompositions reuse the same view model.
    val vm: DiscoverViewModel = viewModel { DiscoverViewModel(container) }
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val isLoggedIn by vm.isLoggedIn.collectAsStateWithLifecycle()
    val nicknameOrNull = vm.nickname.collectAsStateWithLifecycle()
    // Turns the nullable nickname into a non-null string, with null giving "". derivedStateOf
    // reads the collected state, so the greeting updates when the nickname arrives even though
    // remember has no keys.
    val nickname = remember { derivedStateOf { nicknameOrNull.value.orEmpty() } }
    // 身心时刻与睡前仪式直接读各引擎的状态，唤醒卡读唤醒设置
    val focusPhase = container.focusEngine.state.collectAsStateWithLifecycle()
    val focusRemain = container.focusEngine.remainingSec.collectAsStateWithLifecycle()
    val napPhase = container.napEngine.state.collectAsStateWithLifecycle()
    val napRemain = container.napEngine.remainingSec.collectAsStateWithLifecycle()
    val routinePhase = container.routineEngine.state.collectAsStateWithLifecycle()
    val routineRemain = container.routineEngine.breatheRemainSec.collectAsStateWithLifecycle()
    val settings = container.settings
    // Each settings flow gets an initial value (off, 7:30, daily, birds, 60 s ramp), so the mind
    // card has something to show before the stored value has been read.
    val wakeEnabled = settings.wakeEnabled.collectAsStateWithLifecycle(false)
    val wakeTime = settings.wakeTime.collectAsStateWithLifecycle(7 to 30)
    val wakeRepeat = settings.wakeRepeat.collectAsStateWithLifecycle("daily")
    val wakeSound = settings.wakeSound.collectAsStateWithLifecycle("birds")
    val wakeRamp = settings.wakeRampSec.collectAsStateWithLifecycle(60)
    // 登录状态变化、或从打卡页回来时，刷新打卡条
    LaunchedEffect(isLoggedIn) { vm.refreshCheckin() }

    val ui = uiState.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // These fixed items are added outside the when, so they appear in the loading, error and
        // success states alike.
        item(content = topSpacerItem)
        item("greeting") {
            Box {
                StarField(Modifier.matchParentSize())
                // The star field is drawn first and matched to the Box size, so the greeting
                // content paints on top of it.
                with(GreetingItem(nickname)) { Content() }
            }
        }
        // Only one branch adds items. Loading shows a single skeleton item, Error shows a retry
        // view wired to vm.refresh, and Success expands into all the content sections.
        when (val d = ui.discover) {
            is UiState.Loading -> item("skeleton") {
                val brush = shimmerBrush()
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    SkeletonItem(brush)
                    SkeletonBlock(150.dp, RoundedCornerShape(22.dp), brush, Modifier.fillMaxWidth())
                    repeat(2) { SkeletonBlock(120.dp, RoundedCornerShape(18.dp), brush, Modifier.fillMaxWidth()) }
                }
            }
            is UiState.Error -> item("error") { ErrorView(d.message, onRetry = vm::refresh) }
            is UiState.Success -> {
                val data = d.data
                item("search") { with(SearchPillItem(navToSearch)) { invoke() } }
                // The check-in strip exists only while logged in. It receives the whole ui State
                // rather than a snapshot, so it can read check-in data without this screen
                // recomposing.
                if (isLoggedIn) item("checkin") { CheckinStripItem(navToCheckin, uiState) }
                data.inspire?.let { insp ->
                    item("inspire") { with(DailyInspireItem(insp, data, vm, onOpenPlayer)) { Content() } }
                }
                item("routine") { with(RoutineEntryItem(navToRoutine, routinePhase, routineRemain)) { invoke() } }
                // Recommendations have their own state. Success with an empty list and Loading add
                // no item, and Error shows the message in small dim text. Both visible branches
                // use the key "recommend", which is safe because only one of them can run.
                when (val r = ui.recommend) {
                    is UiState.Success -> if (r.data.items.isNotEmpty()) item("recommend") {
                        RecommendRowItem(r, r.data.items, vm, r.data.items.map { it.track }, onOpenPlayer)
                    }
                    is UiState.Error -> item("recommend") {
                        Text(r.message, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f), style = MaterialTheme.typography.labelSmall)
                    }
                    UiState.Loading -> Unit
                }
                item("radio") { RadioBannerItem(navToRadio) }
                item("mind") {
                    with(
                        MindSectionItem(
                            navToWake, navToFocus, navToBreathe, navToNap, focusPhase, focusRemain, napPhase, napRemain,
                            wakeEnabled, wakeTime, wakeRepeat, wakeSound, wakeRamp,
                        ),
                    ) { invoke() }
                }
                item("brainwave") { BrainWaveBannerItem(navToCategory) }
                item("categories") { DiscoverCategoriesRow(navToCategory)(this) }
                // Collections, courses and albums each disappear entirely when their list is
                // empty, rather than rendering an empty section.
                if (data.collections.isNotEmpty()) item("collections") { DiscoverCollectionsItem(data, navToCollection, vm, onOpenPlayer) }
                if (data.courses.isNotEmpty()) item("courses") { with(CoursesSection(data, navToCourse, vm, onOpenPlayer)) { Content() } }
                if (data.albums.isNotEmpty()) item("albums") { DiscoverAlbumsRow(data, navToCollection, vm, onOpenPlayer) }
                // The "section-" prefix keeps server section keys apart from the fixed string keys
                // used above, such as "search" or "hotlist". Duplicate keys in one LazyColumn make
                // Compose throw.
                items(data.sections, key = { "section-${it.key}" }) { s ->
                    with(DiscoverSectionItem(s, vm, onOpenPlayer, navToCategory)) { Content() }
                }
                item("hotlist") { HotListBannerItem(navToHotList) }
                item("wall") { GoodnightWallBannerItem(navToWall) }
            }
        }
        item(content = footerItem)
        item(content = bottomSpacerItem)
    }
}

/*
 * Holds one star's position, radius, speed and phase, visible only here.
 */
private data class Star(
    val x: Float,
    val y: Float,
    val r: Float,
    val speed: Float,
    val phase: Float,
)

// 问候语背后的星空：每颗星按自己的速度与相位明暗闪烁
@Composable
private fun StarField(modifier: Modifier) {
    /**
     * The list is remembered, and the Random has a fixed seed, so the same 36 stars keep their
     * places across recompositions and across visits.
     */
    val stars = remember {
        val rnd = Random(7)
        // x and y are fractions of the canvas in 0..1. The radius is 0.6 to 1.8 dp, the speed is
        // 1, 2 or 3 because nextInt(3) yields 0..2, and the phase is 0 up to one full turn.
        List(36) { Star(rnd.nextFloat(), rnd.nextFloat(), 0.6f + rnd.nextFloat() * 1.2f, 1f + rnd.nextInt(3), rnd.nextFloat() * 6.2832f) }
    }
    // 一圈 2π；速度取整数，循环首尾相接不跳变
    val t by rememberInfiniteTransition(label = "stars").animateFloat(
        initialValue = 0f,
        targetValue = 6.2832f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "twinkle",
    )
    /**
     * The transition value is read inside the Canvas draw block, so each frame redraws the stars
     * rather than recomposing the screen.
     */
    Canvas(modifier) {
        // Alpha runs from 0.15 to 0.75. For example, sin = 1 gives 0.15 + 0.6 × 1 = 0.75, and sin
        // = -1 gives 0.15.
        stars.forEach { s ->
            val alpha = 0.15f + 0.6f * (0.5f + 0.5f * sin(t * s.speed + s.phase))
            // The radius is stored in dp and converted to pixels here. The fractional x and y are
            // scaled by the current canvas size, so stars keep their relative layout when the
            // greeting box changes size.
            drawCircle(Color.White.copy(alpha = alpha), s.r.dp.toPx(), Offset(s.x * size.width, s.y * size.height))
        }
    }
}
