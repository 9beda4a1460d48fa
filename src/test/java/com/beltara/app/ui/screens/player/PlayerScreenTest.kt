/*
 * Checks the full-screen player against the real player connection. setUp signs in and clears the
 * shared add-to-playlist sheet. It then loads the first three story tracks that have subtitles,
 * sorted by id, loops a single track, starts the queue at the middle one and shows PlayerScreen
 * together with AddToPlaylistHost. Each test starts from that middle track. The first covers
 * transport controls, seeking into a subtitle line, hiding subtitles and moving through the queue.
 * The second covers favourites, repeat-mode cycling, continuous play and the sleep timer, each
 * read back from settings or the connection. The third adds the track to a playlist and downloads
 * it.
 */
package com.beltara.app.ui.screens.player

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import com.beltara.app.TestApp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.ui.components.AddToPlaylist
import com.beltara.app.ui.components.AddToPlaylistHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PlayerScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * lateinit so that setUp can fill both with a fresh signed-in container and its track list
     * before each test.
     */
    private lateinit var c: AppContainer
    private lateinit var tracks: List<TrackDto>

    @Before fun setUp() {
        c = TestApp.signedIn()
        AddToPlaylist.dismiss() // a JVM-wide object: the last test may have left its sheet's track set
        // 云朵邮局, 灯塔守夜人 and 小狐狸的月亮灯 carry subtitles.
        tracks = runBlocking { c.libraryRepo.tracks(category = "story") }.getOrThrow()
            .filter { it.subtitles.isNotEmpty() }.sortedBy { it.id }.take(3)
        // Robolectric's AudioTrack takes audio as fast as it comes, so a track ends at once: loop it.
        c.playerConnection.setRepeatMode(Player.REPEAT_MODE_ONE)
        // Starting at index 1 gives the current track both a next and a previous neighbour.
        c.playerConnection.playQueue(tracks, 1)
        rule.setContent {
            PlayerScreen(onBack = {})
            AddToPlaylistHost(navToLogin = {})
        }
        // Every test begins only once the middle track's title is on screen.
        waitText(tracks[1].title)
    }

    private fun waitText(t: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitDesc(d: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun playsPausesSeeksWithSubtitlesSkipsAndJumpsInTheQueue() {
        val state = c.playerConnection.state
        // Playback starts on its own, so the button first reads 暂停; clicking it must turn it into
        // 播放 and leave the connection not playing.
        waitDesc("暂停")
        rule.onNodeWithContentDescription("暂停").performClick()
        waitDesc("播放")
        assertFalse(state.value.isPlaying)

        // 云朵邮局 lasts 50 s; its third sentence runs from about 21 s to 36 s.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        // The seek bar is the only node with SetProgress and is set to 30,000 ms; the position
        // must then lie between 30 and 31 s, which leaves room for playback during the wait.
        rule.waitUntil(5_000) { state.value.positionMs in 30_000L..31_000L }
        waitText("它收下大家睡前的心事，轻轻地飘走。")
        // Tapping the current subtitle line hides subtitles, which shows as the prompt text that
        // appears in its place.
        rule.onNodeWithText("它收下大家睡前的心事，轻轻地飘走。").performClick()
        waitText("字幕已隐藏 · 点击开启")

        // Next and then previous must land back on the middle track.
        rule.onNodeWithContentDescription("下一首").performClick()
        waitText(tracks[2].title)
        rule.onNodeWithContentDescription("上一首").performClick()
        waitText(tracks[1].title)

        rule.onNodeWithContentDescription("播放队列").performClick()
        waitText(tracks[0].title)
        rule.onNodeWithText(tracks[0].title).performClick()
        // Picking the first queue entry must change both the index and the current track; the
        // queue header with its count of 3 must then be gone.
        rule.waitUntil(10_000) { state.value.queueIndex == 0 && state.value.currentTrack?.id == tracks[0].id }
        rule.onNodeWithText("播放队列 · 3", substring = true).assertDoesNotExist()
    }

    @Test fun favouriteRepeatContinuousAndSleepTimer() {
        rule.onNodeWithContentDescription("收藏").performClick()
        waitDesc("取消收藏")
        // single() also fails if any other favourite exists, so the account has to start this test
        // with none.
        assertEquals(tracks[1].id, runBlocking { c.libraryRepo.favorites() }.getOrThrow().single().id)

        // 单曲循环 → 列表循环 → 顺序 → 单曲循环, each one stored.
        listOf("单曲循环" to 2, "列表循环" to 0, "顺序播放" to 1).forEach { (desc, next) ->
            rule.onNodeWithContentDescription(desc).performClick()
            // Each click moves to the next mode, and the stored repeat mode must become the number
            // paired with the clicked button; for example, clicking 单曲循环 must store 2.
            rule.waitUntil(5_000) { runBlocking { c.settings.repeatMode.first() } == next }
        }
        // After three clicks the cycle is back at the mode it started from.
        waitDesc("单曲循环")

        rule.onNodeWithContentDescription("连播已开").performClick()
        waitDesc("连播已关")
        rule.waitUntil(5_000) { !runBlocking { c.settings.continuousPlay.first() } }

        rule.onNodeWithContentDescription("睡眠定时").performClick()
        rule.onNodeWithText("30 分钟").performClick()
        // Runs the main looper's pending tasks so the timer choice is handled before the remaining
        // time is polled; it must fall between 29 and 30 minutes in ms.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntil(5_000) { c.playerConnection.sleepRemainingMs.value in 29 * 60_000L..30 * 60_000L }
        rule.onNodeWithContentDescription("睡眠定时").performClick()
        waitText("自动暂停", substring = true)
        rule.onNodeWithText("取消定时").performClick()
        // -1 is what the connection reports once the timer is cancelled.
        rule.waitUntil(5_000) { c.playerConnection.sleepRemainingMs.value == -1L }
    }

    @Test fun addsToPlaylistAndDownloads() {
        // The playlist is created through the repository before the sheet opens, so the sheet can
        // list it.
        val pl = runBlocking { c.libraryRepo.createPlaylist("睡前") }.getOrThrow()
        rule.onNodeWithContentDescription("加入歌单").performClick()
        waitText("睡前")
        rule.onNodeWithText("睡前").performClick()
        rule.waitUntil(10_000) {
            runBlocking { c.libraryRepo.playlistDetail(pl.id) }.getOrNull()?.tracks?.any { it.id == tracks[1].id } == true
        }

        rule.onNodeWithContentDescription("下载").performClick()
        waitDesc("已下载")
        // The offline list must hold the current track and nothing else.
        assertEquals(listOf(tracks[1].id), c.offlineManager.items.value.map { it.track.id })
    }
}

