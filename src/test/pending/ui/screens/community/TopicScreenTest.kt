package com.beltara.app.ui.screens.community

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.TestApp
import com.beltara.app.player.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class TopicScreenTest {
    @get:Rule val rule = createComposeRule()

    /** Lets the app's media controller reach PlaybackService under Robolectric. */
    private fun bindPlayer() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    @Test fun topicPlaysAllAndOpensAnAuthor() {
        val c = TestApp.container()
        bindPlayer()
        var opened = 0
        var author = 0L
        rule.setContent {
            TopicScreen(URLEncoder.encode("雨夜", "utf-8"), onClose = {}, onOpenPlayer = { opened++ }, onUserClick = { author = it })
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("我录的窗外雨声").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("连播全部").performClick()
        assertEquals(1, opened)
        rule.waitUntil(10_000) { c.playerConnection.state.value.currentTrack?.title == "我录的窗外雨声" }
        rule.onNodeWithText("月光收藏家").performClick()
        assertEquals(1L, author)
    }
}
