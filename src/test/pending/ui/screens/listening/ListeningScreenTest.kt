package com.beltara.app.ui.screens.listening

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.beltara.app.TestApp
import java.io.File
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
        // 深海入眠 (助眠) twice for 30 min, 山间溪流 (自然) once for 10 min: 70 min this week.
        runBlocking { listOf(1L to 1800, 1L to 1800, 11L to 600).forEach { (id, s) -> c.libraryRepo.recordPlay(id, s) } }
        rule.setContent { ListeningScreen(onClose = {}) }
        waitFor("本周声音时光")
        rule.onNodeWithText("1 小时 10 分钟").assertExists()
        rule.onNodeWithText("连续 1 天").assertExists()
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("100%"))
        list.performScrollToNode(hasText("你的口味分布"))
        rule.onNodeWithText("2 次").assertExists()
        list.performScrollToNode(hasText("听过 2 次"))
        rule.onNodeWithText("深海入眠").assertExists()

        list.performScrollToNode(hasText("本周声音时光"))
        rule.onNodeWithContentDescription("分享").performClick()
        val png = File(c.appContext.cacheDir, "share/report_share.png")
        val app = shadowOf(c.appContext as android.app.Application)
        var chooser: Intent? = null
        rule.waitUntil(10_000) { chooser = chooser ?: app.nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.beltara.app.fileprovider", uri.authority)
        assertEquals(true, png.length() > 0)
    }

    @Test fun asksASignedOutUserToLogIn() {
        var closed = 0
        var login = 0
        rule.setContent { ListeningScreen(onClose = { closed++ }, onLogin = { login++ }) }
        waitFor("登录后生成你的专属聆听报告")
        rule.onNodeWithText("去登录").performClick()
        assertEquals(1 to 1, closed to login)
    }
}
