package com.beltara.app.ui.screens.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// 320dp wide: at 411dp a Compose dialog's window under Robolectric never gets laid out (ViewRootImpl keeps its
// traversal pending), so the test never idles once a dialog is open.
@Config(qualifiers = "w320dp-h5000dp")
class ProfilePlaylistsTest {
    @get:Rule val rule = createComposeRule()
    private val navs = mutableListOf<String>()

    private fun show() = rule.setContent {
        ProfileScreen({ navs += "login" }, { navs += "listening" }, { navs += "feedback" }, { navs += "offline" },
            { navs += "edit" }, { navs += "user/$it" }, { navs += "checkin" }, { navs += "focus" }, { navs += "player" })
    }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(8000) { has(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }
    private fun dialog(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click("确定")
    }

    @Test fun playlistsAreCreatedRenamedOpenedPlayedTrimmedAndDeleted() {
        val c = TestApp.signedIn()
        val track = io { c.libraryRepo.tracks().getOrThrow().first() }
        show()
        click("我的收藏夹")
        click("新建收藏夹")
        dialog("睡前")
        waitText("睡前")
        val id = io { c.libraryRepo.playlists().getOrThrow().single { it.name == "睡前" } }.id
        io { c.libraryRepo.addToPlaylist(id, track.id) }
        click("睡前")
        waitText(track.title)
        rule.onNodeWithContentDescription("重命名").performClick()
        dialog("夜读")
        rule.waitUntil(8000) { io { c.libraryRepo.playlistDetail(id).getOrThrow().name } == "夜读" }
        rule.onNodeWithContentDescription("全部播放").performClick()
        assertEquals(listOf("player"), navs)
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.waitUntil(8000) { !has(track.title) }
        assertTrue(io { c.libraryRepo.playlistDetail(id).getOrThrow().tracks }.isEmpty())
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("删除「夜读」").performClick()
        click("删除")
        rule.waitUntil(8000) { !has("夜读") }
        assertTrue(io { c.libraryRepo.playlists().getOrThrow() }.none { it.id == id })
    }
}
