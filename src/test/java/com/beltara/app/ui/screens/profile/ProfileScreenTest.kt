/*
 * Covers the profile tab: the account header and achievements, entry rows that navigate, the
 * favourites, history and creations lists, the reminder and shake switches, the server URL editor,
 * invites, logout and playlist management. Every navigation callback appends a route string to
 * navs, so tests check navigation by comparing that list. Data is set up and read back directly
 * through the library repository and settings. Waits either poll the UI or, through waitFor, also
 * advance the Robolectric main looper, where the screen's settings writes resume.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.beltara.app.TestApp
import com.beltara.app.di.AppContainer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class ProfileScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Built fresh with each test instance, so each test can assert its whole content.
     */
    private val navs = mutableListOf<String>()

    /**
     * The lambdas follow ProfileScreen's parameter order; each adds one route name, and the user
     * route carries the id as user/<id>.
     */
    private fun show() = rule.setContent {
        ProfileScreen({ navs += "login" }, { navs += "listening" }, { navs += "feedback" }, { navs += "offline" },
            { navs += "edit" }, { navs += "user/$it" }, { navs += "checkin" }, { navs += "focus" }, { navs += "player" })
    }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(8000) { has(text) }
    /** Waits for [done], letting the main looper's clock run (the settings writes resume there). */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(8000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Runs a suspend repository or settings call to completion on the test thread.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }
    private fun dialog(text: String) {
        // Requires exactly one editable node on screen, so this helper only suits a dialog whose
        // field is the only text field shown.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click("确定")
    }
    // The stand-in keeps one guest per device for the whole JVM, so the first track may already be a favourite.
    private fun favouriteFirst(c: AppContainer) = io { c.libraryRepo.tracks().getOrThrow() }.also { t ->
        if (io { c.libraryRepo.favorites().getOrThrow() }.none { it.id == t[0].id }) io { c.libraryRepo.toggleFavorite(t[0]) }
    }
    /**
     * Ready once a count with 已点亮 is shown and it is not 0/9; callers favourite a track first.
     */
    private fun waitLit() = rule.waitUntil(8000) {
        rule.onAllNodesWithText("已点亮", substring = true).fetchSemanticsNodes().isNotEmpty() && !has("已点亮 0/9")
    }

    @Test fun showsAccountStatsAchievementsAndOpensEntries() {
        val c = TestApp.signedIn()
        favouriteFirst(c)
        val id = io { c.settings.userId.first() }
        show()
        waitText(io { c.settings.nickname.first() }!!)
        waitLit()
        rule.onNodeWithText("游客登录 · 本机设备").assertExists()
        // The rows are clicked in this order, so navs must list the routes in the same order.
        listOf("个人主页", "编辑资料", "晚安打卡", "专注与呼吸", "离线畅听", "意见反馈", "聆听报告").forEach(::click)
        assertEquals(listOf("user/$id", "edit", "checkin", "focus", "offline", "feedback", "listening"), navs)
    }

    @Test fun favouritesHistoryAndCreationsListAndPlay() {
        val c = TestApp.signedIn()
        val tracks = favouriteFirst(c)
        // The second track goes into play history, apart from the favourited first one, so each
        // list has its own title to find.
        io { c.libraryRepo.recordPlay(tracks[1].id) }
        // A 64-byte temporary .wav file is uploaded as the account's own creation.
        val wav = File.createTempFile("mine", ".wav").apply { writeBytes(ByteArray(64)) }
        val mine = io { c.libraryRepo.uploadTrack(wav, "我的雨夜") }.getOrThrow()
        show()
        // Each menu opens a list, tapping the title opens the player, and 返回 goes back before the
        // next menu.
        for ((menu, title) in listOf("我的收藏" to tracks[0].title, "最近播放" to tracks[1].title, "我的创作" to mine.title)) {
            waitText(menu)
            click(menu)
            waitText(title)
            click(title)
            rule.onNodeWithContentDescription("返回").performClick()
        }
        assertEquals(listOf("player", "player", "player"), navs)
    }

    @Test fun aHeartTappedInTheHistoryShowsAtOnce() {
        val c = TestApp.signedIn()
        io { c.libraryRepo.recordPlay(io { c.libraryRepo.tracks().getOrThrow() }[2].id) }
        // Counts the hearts currently shown as favourited.
        fun liked() = rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size
        show()
        waitText("最近播放")
        click("最近播放")
        val heart = hasContentDescription("收藏") or hasContentDescription("取消收藏")
        rule.waitUntil(8000) { rule.onAllNodes(heart).fetchSemanticsNodes().isNotEmpty() }
        val before = liked()
        rule.onAllNodes(heart).onFirst().performClick()
        // Only a change in the count is required, so the test holds whichever state the first
        // heart started in.
        rule.waitUntil(8000) { liked() != before }
    }

    @Test fun bedtimeReminderSwitchSchedulesAndCancels() {
        val c = TestApp.container()
        // The shadow records the alarms set through the app's AlarmManager.
        val alarms = org.robolectric.Shadows.shadowOf(c.appContext.getSystemService(android.app.AlarmManager::class.java))
        show()
        click("睡前提醒")
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        assertTrue(io { c.settings.reminderEnabled.first() })
        click("睡前提醒")
        waitFor { alarms.scheduledAlarms.isEmpty() }
        assertEquals(false, io { c.settings.reminderEnabled.first() })
    }

    @Test fun shakeToPauseIsSaved() {
        val c = TestApp.container()
        show()
        val before = io { c.settings.shakeEnabled.first() }
        click("摇一摇暂停")
        waitFor { io { c.settings.shakeEnabled.first() } != before }
    }

    @Test fun newServerUrlIsSavedAndUsed() {
        val c = TestApp.signedIn()
        val other = MockWebServer().apply {
            // Answers every request with an empty JSON object.
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}") }
            start()
        }
        val url = other.url("/").toString().trimEnd('/')
        show()
        val saved = io { c.settings.serverUrl.first() }!!
        waitText(saved)
        // An address without http:// is not saved (Retrofit cannot take it).
        rule.onNode(hasSetTextAction()).performTextReplacement("localhost:8787")
        click("保存")
        // waitFor { true } still idles the main looper once for 100 ms, which gives a rejected
        // save the chance to write before the value is checked.
        waitFor { true }
        assertEquals(saved, io { c.settings.serverUrl.first() })
        // Entered with a trailing slash; both the stored URL and c.baseUrl must equal it without
        // one.
        rule.onNode(hasSetTextAction()).performTextReplacement("$url/")
        click("保存")
        waitFor { c.baseUrl == url }
        assertEquals(url, io { c.settings.serverUrl.first() })
        // The new server must receive at least one request within 8 s, which shows the container
        // now talks to it.
        assertNotNull(other.takeRequest(8, TimeUnit.SECONDS))
        other.shutdown()
    }

    @Test fun inviteShowsCodeAndLink() {
        val c = TestApp.signedIn()
        val code = io { c.libraryRepo.inviteStats().getOrThrow() }.code
        show()
        click("邀请好友")
        waitText(code)
        // The link is the saved server URL followed by /?ref= and the code.
        rule.onNodeWithText("${io { c.settings.serverUrl.first() }}/?ref=$code").assertExists()
    }

    @Test fun logoutClearsTheAccount() {
        val c = TestApp.signedIn()
        favouriteFirst(c)
        show()
        waitLit()
        click("退出登录")
        waitText("登录 / 注册")
        assertNull(io { c.settings.token.first() })
        // After logout the header falls back to no lit achievements and the default user name.
        rule.onNodeWithText("已点亮 0/9").assertExists()
        rule.onNodeWithText("声梦用户").assertExists()
        click("登录 / 注册")
        assertEquals(listOf("login"), navs)
    }

    // 320dp wide: at 411dp a Compose dialog's window under Robolectric never gets laid out (ViewRootImpl keeps its
    // traversal pending), so the test never idles once a dialog with a text field is open.
    @Config(qualifiers = "w320dp-h5000dp")
    @Test fun playlistsAreCreatedRenamedOpenedPlayedTrimmedAndDeleted() {
        val c = TestApp.signedIn()
        val track = io { c.libraryRepo.tracks().getOrThrow().first() }
        show()
        click("我的收藏夹")
        click("新建收藏夹")
        dialog("睡前")
        waitText("睡前")
        // single fails if the name appears twice, so the account must have no 睡前 playlist
        // beforehand.
        val id = io { c.libraryRepo.playlists().getOrThrow().single { it.name == "睡前" } }.id
        // The track is added through the repository, not through the UI, so the detail screen has
        // one row to remove.
        io { c.libraryRepo.addToPlaylist(id, track.id) }
        click("睡前")
        waitText(track.title)
        rule.onNodeWithContentDescription("重命名").performClick()
        dialog("夜读")
        rule.waitUntil(8000) { io { c.libraryRepo.playlistDetail(id).getOrThrow().name } == "夜读" }
        rule.onNodeWithContentDescription("全部播放").performClick()
        assertEquals(listOf("player"), navs)
        // Removes the playlist's only track; both the screen and the repository must then show it
        // empty.
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.waitUntil(8000) { !has(track.title) }
        assertTrue(io { c.libraryRepo.playlistDetail(id).getOrThrow().tracks }.isEmpty())
        rule.onNodeWithContentDescription("返回").performClick()
        // The delete button's description includes the renamed name; 删除 then confirms.
        rule.onNodeWithContentDescription("删除「夜读」").performClick()
        click("删除")
        rule.waitUntil(8000) { !has("夜读") }
        assertTrue(io { c.libraryRepo.playlists().getOrThrow() }.none { it.id == id })
    }
}
