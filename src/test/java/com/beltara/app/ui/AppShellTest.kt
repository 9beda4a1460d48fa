/*
 * Launches MainActivity through ActivityScenario on the TestApp container and checks what the
 * shell shows: the five bottom tabs and their screens, a launcher shortcut action, the signed-out
 * comment path, the mini player bound to the shared player connection, and the update prompt
 * driven by the version TestApp.server reports. start builds the launch intent with an action, tab
 * finds a tab that is selectable and carries its label, and waitForText polls the semantics tree
 * for up to ten seconds. Each test sets up the container before launching; one passes its own
 * MockWebServer's base URL instead.
 */
package com.beltara.app.ui

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltara.app.BeltaraApp
import com.beltara.app.BuildConfig
import com.beltara.app.MainActivity
import com.beltara.app.TestApp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.player.PlaybackService
import com.beltara.stub.VersionInfo
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app shell as a user starts it: tabs, launcher shortcuts, the mini player and the update prompt. */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * An empty rule, because the content comes from the launched activity rather than from
     * setContent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    private fun start(action: String = Intent.ACTION_MAIN): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).setAction(action))

    /**
     * Requiring selectability as well as the label keeps other nodes with the same text from
     * matching.
     */
    private fun tab(label: String) = rule.onNode(isSelectable() and hasText(label))

    /**
     * Polls fetchSemanticsNodes rather than asserting, so a screen that is still loading yields
     * false instead of throwing.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startShowsTheFiveTabsAndSwitchesBetweenThem() {
        TestApp.container()
        start().use {
            listOf("发现", "声境", "创作", "社区", "我的").forEach { tab(it).assertIsDisplayed() }
            tab("发现").assertIsSelected()
            waitForText("搜索声音、故事、冥想")
            tab("社区").performClick()
            tab("社区").assertIsSelected()
            waitForText("最新")
            tab("声境").performClick()
            waitForText("屋檐细雨")
            tab("创作").performClick()
            waitForText("描述你想听的声音")
            tab("发现").performClick()
            waitForText("搜索声音、故事、冥想")
        }
    }

    /**
     * A 2400dp-tall screen gives the feed room to lay out the card searched for below.
     */
    @Test @Config(qualifiers = "w411dp-h2400dp")
    fun signedOutCommentSheetOpensTheLogin() {
        TestApp.container()
        start().use {
            tab("社区").performClick()
            waitForText("我录的窗外雨声")
            // The comment button is taken from the card titled 我录的窗外雨声, since each card has its
            // own.
            rule.onNode(hasContentDescription("评论") and hasAnyAncestor(hasText("我录的窗外雨声"))).performClick()
            waitForText("登录后评论")
            rule.onNodeWithText("登录后评论").performClick()
            waitForText("微信登录")
        }
    }

    @Test fun shortcutActionOpensItsScreen() {
        TestApp.container()
        // The shortcut action alone, with no extras, must route to the screen that shows 随心听.
        start("com.beltara.app.action.SHORTCUT_RADIO").use { waitForText("随心听") }
    }

    @Test fun miniPlayerShowsThePlayingTrackAndTogglesPlay() {
        val c = TestApp.container()
        // Robolectric's AudioTrack takes audio as fast as it comes, so a track ends at once: loop it.
        c.playerConnection.setRepeatMode(Player.REPEAT_MODE_ONE)
        start().use {
            c.playerConnection.playQueue(listOf(TrackDto(1, "深海入眠", categoryKey = "sleep", audioUrl = "/media/track/1.wav", durationSec = 60)))
            // The pause button appearing shows that the connection reports playback.
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("深海入眠").assertIsDisplayed()
            rule.onNodeWithContentDescription("暂停").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().isNotEmpty() }
            // Tapping pause must both flip the button to 播放 and make the connection's state report
            // not playing.
            assertFalse(c.playerConnection.state.value.isPlaying)
        }
    }

    @Test fun onlyANewerVersionOffersTheUpdateAndItsApkGoesToTheInstaller() {
        TestApp.container()
        try {
            // The same version code as the build, so no prompt may appear.
            TestApp.server.version = VersionInfo(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
            start().use {
                waitForText("搜索声音、故事、冥想")
                // A fixed half second of idling gives the version check time to answer before
                // absence is asserted, since waitUntil cannot wait for something never to appear.
                repeat(10) { Thread.sleep(50); rule.waitForIdle() }
                rule.onAllNodesWithText("发现新版本", substring = true).assertCountEquals(0)
            }
            // One version code higher, with release notes and a 4096-byte APK body to download.
            TestApp.server.version = VersionInfo(BuildConfig.VERSION_CODE + 1, "9.9.9", "更安静的夜晚", apk = ByteArray(4096))
            start().use {
                waitForText("发现新版本 9.9.9")
                rule.onNodeWithText("更安静的夜晚").assertIsDisplayed()
                rule.onNodeWithText("更新").performClick()
                // Waits for the prompt to close before reading which activity was started.
                rule.waitUntil(10_000) { rule.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty() }
                val install = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
                // The APK is handed to the installer as a content URI of the app's FileProvider
                // authority, with the package-archive MIME type.
                assertEquals("com.beltara.app.fileprovider", install.data?.authority)
            }
        } finally {
            // Restored in finally, so later tests sharing TestApp.server see the default version
            // even if an assertion fails.
            TestApp.server.version = VersionInfo()
        }
    }

    @Test fun aSectionTitleWithASlashOpensItsCategory() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Only the discover endpoint answers, with one section whose title contains a slash;
            // every other path gets an empty object.
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                if (request.path!!.startsWith("/api/v1/discover")) """{"sections":[{"key":"rain","title":"雨声/白噪音","categoryKey":"whitenoise","tracks":[{"id":1,"title":"屋檐细雨"}]}]}"""
                else "{}"
            )
        }
        server.start()
        // Passed without the trailing slash, the form AppServer also expects the container's base
        // URL to take.
        TestApp.container(server.url("/").toString().trimEnd('/'))
        start().use {
            rule.waitUntil(10_000) {
                // Scrolling throws until the list exists and holds the section, so runCatching
                // turns each attempt into a poll.
                runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("雨声/白噪音")) }.isSuccess
            }
            rule.onNode(hasClickAction() and hasText("全部")).performClick()
            // The category screen's title must keep the whole slash-containing section title.
            waitForText("雨声/白噪音 · 声音合集")
        }
        server.shutdown()
    }
}
