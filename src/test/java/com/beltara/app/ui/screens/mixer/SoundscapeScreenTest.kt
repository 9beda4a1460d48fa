package com.beltara.app.ui.screens.mixer

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.player.MixerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SoundscapeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    @Before fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    private fun waitText(t: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun notificationAction(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()?.actions?.first()?.title?.toString()

    @Test fun layersVolumePlayPauseTimerPresetAndLoginAsked() {
        val c = TestApp.container()
        runBlocking { c.authRepo.logout() }
        var login = 0
        rule.setContent { SoundscapeScreen(onLogin = { login++ }) }
        waitText("屋檐细雨")
        // Seven taps, six layers: the seventh sound is refused.
        listOf("白噪音", "棕噪音", "粉噪音", "屋檐细雨", "晨光钢琴", "老风扇", "夜行列车").forEach {
            rule.onAllNodesWithText(it).onLast().performClick()
        }
        assertEquals(listOf("white", "brown", "pink", "rain", "piano", "fan"), c.mixerEngine.active.value.keys.toList())
        waitText("正在叠加 6/6 层")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        assertEquals(0.3f, c.mixerEngine.active.value["white"]!!, 0.01f)

        // Playing layers start the mixer's foreground service; its notification follows play/pause.
        // The container starts it from its IO scope, so reading the started list can meet a concurrent write.
        rule.waitUntil(5_000) {
            runCatching { shadowOf(app).allStartedServices.any { it.component?.className == MixerService::class.java.name } }.getOrDefault(false)
        }
        Robolectric.setupService(MixerService::class.java)
        rule.waitUntil(5_000) { notificationAction() == "暂停" }
        rule.onNodeWithContentDescription("暂停").performClick()
        assertEquals(false, c.mixerEngine.isPlaying.value)
        rule.waitUntil(5_000) { notificationAction() == "继续" }
        rule.onNodeWithContentDescription("播放").performClick()
        assertEquals(true, c.mixerEngine.isPlaying.value)

        rule.onNodeWithText("定时").performClick()
        // The timer dialog: the test clock is held still and moved by hand, a frame composing the dialog and the
        // main looper's clock laying out its window (otherwise the dialog never idles).
        val settle = { repeat(3) { rule.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) } }
        rule.mainClock.autoAdvance = false
        settle()
        rule.onNodeWithText("30 分钟").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        rule.mainClock.autoAdvance = true
        rule.waitUntil(5_000) { c.mixerEngine.sleepRemainingMs.value in 1..1_800_000 }
        // The button counts down from 30:00 (the looper's clock has moved a little meanwhile).
        rule.waitUntil(5_000) { rule.onAllNodesWithText("定时 29:5", substring = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("雨夜书房").performClick()
        assertEquals(mapOf("rain" to 0.8f, "piano" to 0.4f), c.mixerEngine.active.value)

        // Signed out, saving and sharing ask for login instead.
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("分享").performClick()
        assertEquals(2, login)
        rule.onNodeWithText("清空").performClick()
        assertTrue(c.mixerEngine.active.value.isEmpty())
    }
}
