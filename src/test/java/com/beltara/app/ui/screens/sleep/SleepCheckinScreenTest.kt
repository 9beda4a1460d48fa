/*
 * Drives the sleep check-in screen and its view model under Robolectric, checking results both on
 * screen and through the container's repositories and settings. Every test first prepares the
 * container, signed out or signed in, before composing the screen or building the view model.
 * Loading is asynchronous, so each step waits up to ten seconds for text before acting. The tests
 * cover the login prompt, a check-in with mood and note, a rejected over-long note, saving the
 * bedtime goal, and sharing the weekly report as a PNG through a chooser.
 */
package com.beltara.app.ui.screens.sleep

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.util.UiState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The sleep check-in screen against the stand-in server; a tall screen so every card is composed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2600dp")
class SleepCheckinScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so the application context is looked up on each use rather than once at
     * construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    /**
     * Composes only the screen with a no-op back action; only the signed-out test passes a login
     * counter.
     */
    private fun show(onLogin: () -> Unit = {}) = rule.setContent { SleepCheckinScreen(onBack = {}, onLoginClick = onLogin) }

    /**
     * Polls the semantics tree until some node shows exactly this text, and fails after ten
     * seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun signedOutAsksToLogIn() {
        TestApp.container()
        var login = 0
        show { login++ }
        waitForText("去登录")
        rule.onNodeWithText("去登录").performClick()
        assertEquals(1, login)
    }

    @Test fun checkinRecordsMoodAndNote_theStreakGrows_andWeekCalendarAndMonthShowIt() {
        val c = TestApp.signedIn()
        show()
        // A newly signed-in account starts at a zero streak, so the later value of 1 comes from
        // this check-in.
        waitForText("连续打卡 0 天")
        // Before the check-in the only 😄 is the mood chip, so the count of four afterwards means
        // three new places show it.
        assertEquals(1, rule.onAllNodesWithText("😄").fetchSemanticsNodes().size)
        rule.onNodeWithText("很棒", substring = true).performClick()
        // onNode requires exactly one match, so this relies on the screen having a single editable
        // text field.
        rule.onNode(hasSetTextAction()).performTextInput("早点睡")
        rule.onNodeWithText("打卡").performClick()
        waitForText("连续打卡 1 天")
        rule.onNodeWithText("打卡成功，好梦 🌙").assertExists()
        // Reads the server's record through the repository, which proves that the mood key and the
        // note were sent and not only shown; the !! fails the test if today has no record.
        val today = runBlocking { c.libraryRepo.sleepStats().getOrThrow().today!! }
        assertEquals("great" to "早点睡", today.mood to today.note)
        // The check-in must also store today's date in settings, in the form todayDate() returns.
        assertEquals(todayDate(), runBlocking { c.settings.lastCheckinDate.first() })
        rule.onNodeWithText("打卡 1/7 天 · 本周平均心情 😄").assertExists()
        rule.onNodeWithText("打卡 1 天").assertExists()
        // mood chip + week bar + calendar day + month average
        assertEquals(4, rule.onAllNodesWithText("😄").fetchSemanticsNodes().size)
    }

    @Test fun aFailedCheckinShowsItsMessageAndKeepsTheStats_aSuccessStaysMarkedAfterTheReload() {
        val vm = SleepViewModel(TestApp.signedIn())
        // No content is composed here, so the main looper is idled by hand in 10 ms steps; check
        // throws once ten seconds have passed.
        fun until(cond: () -> Boolean) {
            val end = System.nanoTime() + 10_000_000_000
            while (!cond()) { check(System.nanoTime() < end); ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        }
        until { vm.ui.value.stats is UiState.Success }
        // 201 characters is one more than the 200 the expected message allows.
        vm.checkin("great", "夜".repeat(201))
        until { vm.ui.value.message != null }
        assertEquals("备注最多 200 字", vm.ui.value.message)
        // A failed check-in leaves the previously loaded stats in place rather than replacing them
        // with an error state.
        assertTrue(vm.ui.value.stats is UiState.Success)
        vm.checkin("good", "")
        // An empty note is accepted; success shows once the reloaded stats report checkedToday.
        until { (vm.ui.value.stats as? UiState.Success)?.data?.checkedToday == true }
        // justCheckedIn must still be set after that reload.
        assertTrue(vm.ui.value.justCheckedIn)
    }

    @Test fun bedtimeGoalIsSaved() {
        val c = TestApp.signedIn()
        show()
        waitForText("设置")
        rule.onNodeWithText("设置").performClick()
        // Saving without touching the picker keeps its starting value, which the test expects to
        // be 23:00.
        rule.onNodeWithText("保存").performClick()
        waitForText("每晚 23:00 前上床")
        assertEquals("23:00", runBlocking { c.libraryRepo.sleepGoal().getOrThrow().bedtime })
    }

    @Test fun weeklyReportIsSharedAsAPng() {
        TestApp.signedIn()
        show()
        waitForText("本周睡眠")
        rule.onNodeWithContentDescription("分享周报").performClick()
        // Sharing runs asynchronously, so the test waits until Robolectric records an activity
        // start.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // The image goes out as a content URI under the app's FileProvider authority.
        assertEquals("com.beltara.app.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.authority)
        // A non-empty file under cache/share shows that the report was rendered to PNG bytes
        // before sharing.
        assertTrue(File(app.cacheDir, "share/report_share.png").length() > 0)
    }
}
