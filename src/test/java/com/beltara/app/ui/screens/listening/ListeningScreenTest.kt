/*
 * Checks the weekly listening report and its share action, plus the prompt shown when signed out.
 * Plays are recorded first, then the expected figures are read from listeningStats, so the screen
 * is compared with the same data. The scrollable list is scrolled to each figure before it is
 * checked. Sharing is verified through the chooser intent Robolectric records and the PNG written
 * to the cache.
 */
package com.beltara.app.ui.screens.listening

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.beltara.app.TestApp
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListeningScreenTest {
    private val c = TestApp.container()
    @get:Rule val rule = createComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsTheWeekAndSharesTheCardAsAPng() {
        TestApp.signedIn()
        // The guest user may carry plays from earlier tests, so the screen is checked against the stats.
        runBlocking { listOf(1L to 1800, 1L to 1800, 11L to 600).forEach { (id, s) -> c.libraryRepo.recordPlay(id, s) } }
        val s = runBlocking { c.libraryRepo.listeningStats().getOrThrow() }
        rule.setContent { ListeningScreen(onClose = {}) }
        waitFor("本周声音时光")
        // The same prettyMinutes formatter turns the week's seconds into the text the screen
        // should show.
        rule.onNodeWithText(prettyMinutes(s.weekSec)).assertExists()
        rule.onNodeWithText("连续 ${s.listenStreak} 天").assertExists()
        val parts = s.dayparts.run { listOf(morning, daytime, evening, night) }
        val list = rule.onNode(hasScrollAction())
        // The largest daypart as a rounded share of all four; for example, 3000 of 4200 seconds
        // gives "71%".
        list.performScrollToNode(hasText("${(parts.max() * 100f / parts.sum()).roundToInt()}%"))
        list.performScrollToNode(hasText("${s.categories[0].count} 次"))
        rule.onAllNodesWithText(s.categories[0].name).onFirst().assertExists()
        list.performScrollToNode(hasText("听过 ${s.topTracks[0].count} 次"))
        rule.onNodeWithText(s.topTracks[0].track.title).assertExists()

        list.performScrollToNode(hasText("本周声音时光"))
        rule.onNodeWithContentDescription("分享").performClick()
        val png = File(c.appContext.cacheDir, "share/report_share.png")
        val app = shadowOf(c.appContext as android.app.Application)
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept
        // instead of being read again.
        rule.waitUntil(10_000) { chooser = chooser ?: app.nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared as a content URI under this FileProvider authority.
        assertEquals("com.beltara.app.fileprovider", uri.authority)
        assertEquals(true, png.length() > 0)
    }

    @Test fun asksASignedOutUserToLogIn() {
        runBlocking { c.authRepo.logout() }
        var closed = 0
        var login = 0
        rule.setContent { ListeningScreen(onClose = { closed++ }, onLogin = { login++ }) }
        waitFor("登录后生成你的专属聆听报告")
        rule.onNodeWithText("去登录").performClick()
        // "去登录" must call both onClose and onLogin, once each.
        assertEquals(1 to 1, closed to login)
    }
}
