/*
 * Exercises the offline screen through the offline manager. Two tracks finish downloading, while a
 * third comes from a MockWebServer that trickles its body, so it stays under the downloading
 * heading. The first test checks that each saved row and the summary line show sizes formatted by
 * formatMb. It then checks that playing all or tapping a row queues the saved list and calls the
 * open callback, that the delete icon removes the row and its file, and that clearing needs
 * confirming. The second test checks that a URL whose last segment has no dot still yields a saved
 * file with a local URI.
 */
package com.beltara.app.ui.screens.offline

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.data.remote.TrackDto
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class OfflineScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsDownloadsAndSavedTracksWithSizes_playsOneAndAll_removesOne_clearsAllAfterConfirming() {
        val c = TestApp.container()
        val slow = MockWebServer().apply {
            // At 8,000 bytes per second, 400,000 bytes take about 50 s, far longer than any wait
            // here, so this download is still running for the whole test.
            enqueue(MockResponse().setBody(Buffer().write(ByteArray(400_000))).throttleBody(8_000, 1, TimeUnit.SECONDS))
            start()
        }
        val deep = TrackDto(1, "深海入眠", categoryKey = "sleep", audioUrl = "/media/track/1.wav", durationSec = 60)
        val rain = TrackDto(2, "暖被窝里的雨夜", categoryKey = "sleep", audioUrl = "/media/track/2.wav", durationSec = 60)
        // Only deep and rain are expected to finish: the wait below looks for exactly two saved
        // items while the slow download is still going.
        c.offlineManager.enqueueAll(listOf(deep, rain, TrackDto(99, "慢慢下载的一首", audioUrl = slow.url("/slow.wav").toString())))
        // Counts calls of the screen's second callback; the two play actions below must each fire
        // it once.
        var opened = 0
        rule.setContent { OfflineScreen({}, { opened++ }) }

        waitForText("慢慢下载的一首")
        rule.onNodeWithText("正在下载").assertExists()
        rule.waitUntil(10_000) { c.offlineManager.items.value.size == 2 }
        val saved = c.offlineManager.items.value
        // Sizes are turned from bytes into MiB (bytes / 1024²) before formatting, the same way the
        // rows and the total line must show them; for example, 1,048,576 bytes is passed as 1.0.
        saved.forEach { rule.onNode(hasText(it.track.title) and hasText(formatMb(it.sizeBytes / (1024.0 * 1024.0)))).assertExists() }
        rule.onNodeWithText("2 首 · 共 ${formatMb(saved.sumOf { it.sizeBytes } / (1024.0 * 1024.0))}").assertExists()

        // 全部播放 and a row both queue the whole saved list (played from the local files).
        rule.onNodeWithText("全部播放").performClick()
        assertEquals(saved.map { it.track }, c.playerConnection.getCurrentQueue())
        rule.onNodeWithText("暖被窝里的雨夜").performClick()
        assertEquals(saved.map { it.track }, c.playerConnection.getCurrentQueue())
        assertEquals(2, opened)

        // The path is read before the delete so that its absence on disk can be checked
        // afterwards; saved files live under filesDir/offline.
        val rainFile = File(app.filesDir, "offline/" + saved.first { it.track.id == 2L }.fileName)
        rule.onNode(hasContentDescription("删除缓存") and hasAnyAncestor(hasText("暖被窝里的雨夜"))).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("暖被窝里的雨夜").fetchSemanticsNodes().isEmpty() }
        assertFalse(rainFile.exists())

        // The first tap only opens a confirmation; cancelling it must leave 深海入眠 in the list.
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("深海入眠").assertExists()
        rule.onNodeWithText("清空").performClick()
        // With the dialog open there are two nodes with this text; onLast picks the last one, the
        // dialog's confirm button.
        rule.onAllNodesWithText("清空").onLast().performClick()
        rule.waitUntil(10_000) { c.offlineManager.items.value.isEmpty() }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("深海入眠").fetchSemanticsNodes().isEmpty() }
        slow.shutdown()
    }

    @Test fun aFileNameWithoutADotUnderAFolderWithOneIsSavedAndPlayedFromTheDevice() {
        val c = TestApp.container()
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(ByteArray(4_000)))); start() }
        // The folder v1.2 contains a dot but the file name track7 has none; the download must
        // still be stored and resolvable to a local URI.
        c.offlineManager.enqueue(TrackDto(7, "无扩展名的一首", audioUrl = server.url("/media/v1.2/track7").toString()))
        rule.waitUntil(10_000) { c.offlineManager.items.value.any { it.track.id == 7L } }
        assertNotNull(c.offlineManager.localUriFor(7))
        server.shutdown()
    }
}
