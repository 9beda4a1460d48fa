/*
 * Walks the seven-night sleep7 plan on CollectionScreen with a signed-in container. Playing marks
 * the starting track done on the server, so the next play starts one further on. The per-track
 * toggles change the done count both on screen and on the server, and cache-all downloads every
 * track. serverDone re-reads the plan from the repository on each call, so the waits compare
 * against server state rather than the screen.
 */
package com.beltara.app.ui.screens.collection

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionScreenTest {
    private val c = TestApp.signedIn()
    @get:Rule val rule = createComposeRule()

    /**
     * A substring match, because the labels carry extra text such as counts.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun serverDone() = runBlocking { c.libraryRepo.collection("sleep7").getOrThrow().doneTrackIds.toSet() }

    @Test fun playsFromTheFirstUndoneTrackMarksDoneAndCachesAll() {
        // The guest user is the same for the whole JVM: progress left by earlier tests is cleared first.
        val tracks = runBlocking {
            // onEach returns the list itself, so tracks holds the plan's tracks in order, each
            // marked undone.
            c.libraryRepo.collection("sleep7").getOrThrow().tracks.onEach { c.libraryRepo.markCollectionProgress("sleep7", it.id, false) }
        }
        var opened = 0
        rule.setContent { CollectionScreen("sleep7", onClose = {}, onPlay = { opened++ }) }
        waitFor("连续播放 · 7 首")
        rule.onNodeWithText("7 天好眠计划 · 每日更新 · 7 段").assertExists()
        rule.onNodeWithText("七个晚上，从放松身体到安稳入睡，每晚听一段。").assertExists()
        rule.onNodeWithText("编排曲目").assertExists()

        // Playing a plan marks its starting track done, so the next play starts one further on.
        rule.onNodeWithText("连续播放", substring = true).performClick()
        // The first play starts at segment 1 and marks it done, so the button now reads from
        // segment 2.
        waitFor("继续播放 · 第 2 段起")
        rule.onNodeWithText("继续播放", substring = true).performClick()
        // The second play marks segment 2, giving 第 3 段起 and 2/7 done.
        waitFor("继续播放 · 第 3 段起")
        rule.onNodeWithText("已完成 2/7").assertExists()
        // Both plays queue the whole plan in order; only the starting point differs.
        assertEquals(tracks.map { it.id }, c.playerConnection.getCurrentQueue().map { it.id })
        assertEquals(2, opened)
        rule.waitUntil(10_000) { serverDone() == setOf(tracks[0].id, tracks[1].id) }

        // The first toggle left is the third track's.
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("标记完成"))
        // Index 0 is the first undone toggle; segments 1 and 2 are done, so it belongs to the
        // third track.
        rule.onAllNodesWithContentDescription("标记完成")[0].performClick()
        waitFor("已完成 3/7")
        rule.waitUntil(10_000) { tracks[2].id in serverDone() }
        // The last 标记未完成 is the third track's, the latest marked, so undoing it brings the count
        // back to 2/7 and the server back to two ids.
        rule.onAllNodesWithContentDescription("标记未完成").onLast().performClick()
        waitFor("已完成 2/7")
        rule.waitUntil(10_000) { serverDone().size == 2 }

        rule.onNodeWithText("缓存全部").performClick()
        waitFor("已加入缓存队列")
        // Downloads continue after the queued message, so all ids are awaited for up to 30 s.
        rule.waitUntil(30_000) { c.offlineManager.downloadedIds.containsAll(tracks.map { it.id }) }
    }
}
