package com.beltara.app

import android.view.LayoutInflater
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<BeltaraApp>()
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The start's path: the app against the stand-in as a guest, the discover data arriving. */
    @Test fun startAgainstTheStandInAsAGuestShowsDiscoverData() {
        TestApp.signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("今日推荐 · ")
            rule.onNode(isSelectable() and hasText("我的")).performClick()
            waitFor("游客登录 · 本机设备")
        }
    }

    @Test fun widgetLayoutInflatesAndStringsResolveByPinnedIds() {
        val v = LayoutInflater.from(app).inflate(0x7f08001b, null)
        listOf(R.id.widget_root, R.id.widget_logo, R.id.widget_title, R.id.widget_subtitle, R.id.widget_play,
            R.id.widget_btn_sleep, R.id.widget_btn_focus, R.id.widget_btn_radio).forEach { assertNotNull(v.findViewById(it)) }
        assertEquals(app.getString(R.string.app_name), app.getString(0x7f0a0001))
        assertEquals("声梦", app.getString(0x7f0a0001))
        assertEquals("播放、暂停与快捷入口：助眠、专注、电台", app.getString(0x7f0a0082))
    }
}
