package com.beltara.app.ui.screens.mixer

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.player.MixerService
import com.beltara.app.player.PlaybackService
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
import org.robolectric.shadows.ShadowToast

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

    /** Types into a dialog's field without focusing it (a focused field in a dialog blinks without end). */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    private fun notificationAction(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()?.actions?.first()?.title?.toString()

    @Test fun layersVolumePlayPauseTimerPresetAndLoginAsked() {
        val c = TestApp.container()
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
        rule.waitUntil(5_000) { shadowOf(app).allStartedServices.any { it.component?.className == MixerService::class.java.name } }
        Robolectric.setupService(MixerService::class.java)
        rule.waitUntil(5_000) { notificationAction() == "暂停" }
        rule.onNodeWithContentDescription("暂停").performClick()
        assertEquals(false, c.mixerEngine.isPlaying.value)
        rule.waitUntil(5_000) { notificationAction() == "继续" }
        rule.onNodeWithContentDescription("播放").performClick()
        assertEquals(true, c.mixerEngine.isPlaying.value)

        rule.onNodeWithText("定时").performClick()
        rule.onNodeWithText("30 分钟").performClick()
        rule.waitUntil(5_000) { c.mixerEngine.sleepRemainingMs.value in 1..1_800_000 }
        waitText("定时 30:00")

        rule.onNodeWithText("雨夜书房").performClick()
        assertEquals(mapOf("rain" to 0.8f, "piano" to 0.4f), c.mixerEngine.active.value)

        // Signed out, saving and sharing ask for login instead.
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("分享").performClick()
        assertEquals(2, login)
        rule.onNodeWithText("清空").performClick()
        assertTrue(c.mixerEngine.active.value.isEmpty())
    }

    @Test fun myPresetSavedAndDeletedAndShareCodeImported() {
        val c = TestApp.signedIn()
        rule.setContent { SoundscapeScreen(onLogin = {}) }
        waitText("海边小屋")
        rule.onNodeWithText("海边小屋").performClick()
        val mix = mapOf("waves" to 0.8f, "wind" to 0.3f, "fire" to 0.4f)
        assertEquals(mix, c.mixerEngine.active.value)

        rule.onNodeWithText("保存").performClick()
        type("海风篝火")
        rule.onNodeWithText("确定").performClick()
        waitText("海风篝火")
        assertTrue(ShadowToast.showedToast("已保存方案「海风篝火」"))
        rule.onNodeWithContentDescription("删除方案海风篝火").performClick()
        rule.onNodeWithText("删除").performClick()
        waitText("海风篝火", present = false)
        assertTrue(runBlocking { c.libraryRepo.mixerPresets() }.getOrThrow().isEmpty())

        rule.onNodeWithText("分享").performClick()
        val codeNode = SemanticsMatcher("share code") { n ->
            SemanticsProperties.Text in n.config && n.config[SemanticsProperties.Text].any { Regex("[A-Z0-9]{6}").matches(it.text) }
        }
        rule.waitUntil(10_000) { rule.onAllNodes(codeNode).fetchSemanticsNodes().isNotEmpty() }
        val code = rule.onNode(codeNode).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        rule.onNodeWithText("复制").performClick()
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("\uD83D\uDD17 输码导入").performClick()
        type(" ${code.lowercase()} ")
        rule.onNodeWithText("导入").performClick()
        rule.waitUntil(10_000) { c.mixerEngine.active.value == mix }
        rule.waitUntil(5_000) { ShadowToast.showedToast("已导入方案「我的声境」，共 3 层声音") }
    }
}
