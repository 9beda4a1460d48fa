/*
 * Tests CommunityScreen on its own: the latest and hot feeds and topic filtering, likes showing
 * the server's count, tapping a card to queue the feed, and the comment sheet for signed-out and
 * signed-in users. It also checks that a slow response for a topic no longer chosen cannot replace
 * the newer topic's feed. waitText polls for text to appear or, with present set to false, to
 * vanish, and cardButton scopes a button to the card that holds a title. The last test points a
 * fresh container at its own MockWebServer, which holds back the unfiltered feed on a latch.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CommunityScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Comparing against present lets one poll wait for either appearance or disappearance, still
     * timing out after 10 s.
     */
    private fun waitText(t: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** The button with [description] on the feed card titled [title]. */
    private fun cardButton(title: String, description: String) =
        rule.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(title)))

    @Test fun feedShowsLatestAndHotAndFiltersByTopic() {
        TestApp.container()
        rule.setContent { CommunityScreen(onOpenPlayer = {}) }
        waitText("猫咪的呼噜")
        waitText("#治愈瞬间")
        rule.onNodeWithText("热门").performClick()
        waitText("热门榜")
        waitText("01")
        rule.onNodeWithText("最新").performClick()
        // The first "#雨夜" is the topic chip above the feed; the feed keeps only that topic's tracks.
        rule.onAllNodesWithText("#雨夜")[0].performClick()
        // Waiting for 猫咪的呼噜 to vanish shows that the filter replaced the feed rather than adding
        // to it.
        waitText("猫咪的呼噜", present = false)
        waitText("我录的窗外雨声")
    }

    @Test fun likeShowsTheServersCount() {
        val c = TestApp.signedIn()
        // Re-reads the card from the server on each call, so it shows the like once it is stored.
        fun server() = runBlocking { c.libraryRepo.feed("latest") }.getOrThrow().first { it.title == "海边的风" }
        val before = server()
        rule.setContent { CommunityScreen(onOpenPlayer = {}) }
        waitText("海边的风")
        cardButton("海边的风", "点赞").performClick()
        // Only the flip of isLiked is awaited, so the test holds whether or not the shared user
        // had liked the card before.
        rule.waitUntil(10_000) { server().isLiked != before.isLiked }
        val count = server().likeCount
        // The shown count must be the server's; the title and count are looked for on the same
        // merged card node.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("海边的风") and hasText("$count")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun tapPlaysFromTheTappedTrack() {
        val c = TestApp.container()
        var opened = 0
        rule.setContent { CommunityScreen(onOpenPlayer = { opened++ }) }
        waitText("睡前读诗·静夜思")
        rule.onNodeWithText("睡前读诗·静夜思").performClick()
        assertEquals(1, opened)
        val feed = runBlocking { c.libraryRepo.feed("latest") }.getOrThrow()
        // Tapping one card queues the whole latest feed in server order.
        assertEquals(feed.map { it.id }, c.playerConnection.getCurrentQueue().map { it.id })
    }

    @Test fun commentsListAndPostOrAskToSignIn() {
        val c = TestApp.container()
        // Logged out, so the sheet offers the sign-in button instead of an input.
        runBlocking { c.authRepo.logout() }
        var login = 0
        rule.setContent { CommunityScreen(onOpenPlayer = {}, onLoginClick = { login++ }) }
        waitText("我录的窗外雨声")
        cardButton("我录的窗外雨声", "评论").performClick()
        waitText("听着就困了，谢谢分享")
        rule.onNodeWithText("登录后评论").performClick()
        assertEquals(1, login)

        // The sheet is expected to close after the sign-in tap, so its comments disappear.
        waitText("听着就困了，谢谢分享", present = false)
        // Signed in, the same sheet offers the input instead.
        TestApp.signedIn()
        cardButton("我录的窗外雨声", "评论").performClick()
        // An input appears only once the sheet shows the signed-in form.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("窗外的雨好安静")
        rule.onNodeWithText("发送").performClick()
        waitText("窗外的雨好安静")
        // The comment must be stored on the server as well as shown.
        assertTrue(runBlocking { c.libraryRepo.comments(101) }.getOrThrow().any { it.content == "窗外的雨好安静" })
    }

    @Test fun aLateFeedOfTheFormerTopicLeavesTheNewTopicsFeed() {
        // The unfiltered feed answers only after the 雨夜 feed is shown.
        val hold = CountDownLatch(1)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The topics path answers at once, other non-feed paths get {}, the feed without a
                // topic waits on the latch, and a topic feed answers immediately.
                return when {
                    url.encodedPath.endsWith("/feed/topics") -> MockResponse().setBody("""{"items":[{"topic":"雨夜","count":1}]}""")
                    !url.encodedPath.endsWith("/feed") -> MockResponse().setBody("{}")
                    url.queryParameter("topic") == null -> {
                        // The wait is capped at 20 s, so a test that fails early still lets the
                        // dispatcher thread go.
                        hold.await(20, TimeUnit.SECONDS)
                        MockResponse().setBody("""{"items":[{"id":1,"title":"猫咪的呼噜"}]}""")
                    }
                    else -> MockResponse().setBody("""{"items":[{"id":2,"title":"我录的窗外雨声","topic":"雨夜"}]}""")
                }
            }
        }
        server.start()
        TestApp.container(server.url("/").toString().trimEnd('/'))
        rule.setContent { CommunityScreen(onOpenPlayer = {}) }
        waitText("#雨夜")
        rule.onNodeWithText("#雨夜").performClick()
        waitText("我录的窗外雨声")
        // Released only after the topic feed is on screen, so the unfiltered response arrives
        // last.
        hold.countDown()
        // A second of idling gives the late response time to land before the assertion that it was
        // dropped.
        repeat(20) { Thread.sleep(50); rule.waitForIdle() }
        rule.onAllNodesWithText("猫咪的呼噜").assertCountEquals(0)
        rule.onNodeWithText("我录的窗外雨声").assertExists()
        server.shutdown()
    }
}
