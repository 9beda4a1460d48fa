/*
 * Exercises the discover home screen with a recording callback for every route. Each lambda
 * appends a label to calls, and tests compare that list with the taps they made. Expected titles
 * and ids are read first from c.libraryRepo, so the assertions follow the served data. Play taps
 * are checked against c.playerConnection's queue. The last test points a container at a
 * MockWebServer: it holds back the first discover answer to see the skeleton, fails it with a 500,
 * and recovers on retry.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltara.app.TestApp
import com.beltara.app.ui.theme.BeltaraTheme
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
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h4000dp")
class DiscoverScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Labels appended by the route callbacks, in tap order; JUnit creates a fresh instance per
     * test, so each test starts empty.
     */
    private val calls = mutableListOf<String>()

    /**
     * DiscoverScreen's callbacks are passed by position, so these seventeen lambdas must stay in
     * its parameter order.
     */
    private fun show() = rule.setContent {
        BeltaraTheme {
            DiscoverScreen(
                { calls += "player" }, { k, t -> calls += "category $k $t" }, { calls += "login" }, { calls += "search" },
                { calls += "collection $it" }, { calls += "course $it" }, { calls += "checkin" }, { calls += "focus" },
                { calls += "breathe" }, { calls += "routine" }, { calls += "radio" }, { calls += "wake" }, { calls += "nap" },
                { calls += "hotlist" }, { calls += "wall" }, { calls += "topic $it" }, { calls += "user $it" },
            )
        }
    }

    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onFirst because a title can appear in more than one section; the first matching node is
     * tapped.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    @Test fun homeListsTheServersSectionsRecommendationsAndCollections() {
        val c = TestApp.container()
        val rec = runBlocking { c.libraryRepo.recommend(10) }.getOrThrow().items
        show()
        waitText("为你推荐")
        // The first recommended title comes from the repository, so this check follows whatever
        // the server recommends.
        listOf("助眠精选", "走进自然", "睡前故事", "7 天好眠", "冥想入门课", "月光钢琴集", rec.first().track.title)
            .forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
    }

    @Test fun dailyCardAndARecommendedTrackPlayAndOpenThePlayer() {
        val c = TestApp.container()
        val d = runBlocking { c.libraryRepo.discover() }.getOrThrow()
        // An inspire track, when present, is what the daily card shows; otherwise daily must be
        // non-null.
        val daily = d.inspire?.track ?: d.daily!!
        val rec = runBlocking { c.libraryRepo.recommend(10) }.getOrThrow().items
        show()
        waitText("为你推荐")
        click("今日推荐 · ${daily.title}")
        // Tapping the daily card queues that single track.
        assertEquals(listOf(daily.id), c.playerConnection.getCurrentQueue().map { it.id })
        click(rec[1].track.title)
        // Tapping the second recommendation (index 1) queues the whole recommendation list in its
        // original order.
        assertEquals(rec.map { it.track.id }, c.playerConnection.getCurrentQueue().map { it.id })
        // Each play also opened the player, and no other route was called.
        assertEquals(listOf("player", "player"), calls)
    }

    @Test fun categoryChipsBrainwaveBannerAndSectionLinkOpenTheirCategoryWithItsChineseTitle() {
        TestApp.container()
        show()
        waitText("助眠精选")
        click("白噪音")
        click("脑波助眠")
        click("全部")
        // The "全部" link must report the sleep key with the title "助眠精选", the same as its section
        // heading.
        assertEquals(listOf("category whitenoise 白噪音", "category brainwave 脑波助眠", "category sleep 助眠精选"), calls)
    }

    @Test fun entriesCallTheirRoutesWithTheirArguments() {
        val c = TestApp.signedIn()
        show()
        waitText("睡眠打卡")
        // Tapped in this order so calls can be compared entry by entry; the last three are
        // collection and course cards.
        listOf("搜索声音、故事、冥想", "睡眠打卡", "专注", "呼吸", "小憩", "起床唤醒", "睡前仪式", "AI 电台", "今日热榜", "晚安墙",
            "7 天好眠", "冥想入门课", "月光钢琴集").forEach(::click)
        assertEquals(
            listOf("search", "checkin", "focus", "breathe", "nap", "wake", "routine", "radio", "hotlist", "wall",
                "collection sleep7", "course meditation101", "collection piano-night"),
            calls,
        )
        // 合集卡的播放键：整组连播并打开播放器
        rule.onAllNodesWithContentDescription("播放").onFirst().performClick()
        // These are the ids queued by the first "播放" button on screen, in queue order.
        assertEquals(listOf(17L, 1, 2, 16, 27, 22, 30), c.playerConnection.getCurrentQueue().map { it.id })
        assertEquals("player", calls.last())
    }

    @Test fun loadingShowsTheSkeletonAndAnErrorOffersRetry() {
        // The first discover answer waits for the test, so the skeleton can be seen; it is an error.
        val hold = CountDownLatch(1)
        // An AtomicBoolean because it is set on the test thread and read on the dispatcher's
        // thread.
        val failing = AtomicBoolean(true)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/api/v1/discover") && failing.get()) {
                    // The 20 s cap stops the dispatcher from blocking forever if the latch is
                    // never released.
                    hold.await(20, TimeUnit.SECONDS)
                    MockResponse().setResponseCode(500).setBody("""{"error":"服务器开小差了"}""")
                } else MockResponse().setBody("{}")
        }
        server.start()
        // trimEnd drops the trailing slash of url("/"), so the container gets a base URL without
        // one.
        TestApp.container(server.url("/").toString().trimEnd('/'))
        show()
        // This is checked before countDown, while the discover answer is still held.
        assertTrue(rule.onAllNodesWithTag("skeleton").fetchSemanticsNodes().isNotEmpty())
        hold.countDown()
        waitText("服务器开小差了")
        // Only requests made after this flip get the successful answer, so the retry is what loads
        // the page.
        failing.set(false)
        rule.onNodeWithText("重试").performClick()
        waitText("搜索声音、故事、冥想")
        // The skeleton must be gone once real content shows.
        assertTrue(rule.onAllNodesWithTag("skeleton").fetchSemanticsNodes().isEmpty())
        server.shutdown()
    }
}
